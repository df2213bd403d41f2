// Stand-in for the platform's batch save result (stubs/): the messages of one entity (or entry row) of a bill.
package kd.bos.openapi.api.result;

import java.util.Set;

public class ApiSaveRowErrorData {

    private final String entityKey;
    private final Integer entryRowIndex;
    private final Set<String> rowMsg;
    private final Integer subEntryRowIndex;
    private final String fieldKey;

    public ApiSaveRowErrorData(String entityKey, Integer entryRowIndex, Set<String> rowMsg, Integer subEntryRowIndex,
            String fieldKey) {
        this.entityKey = entityKey;
        this.entryRowIndex = entryRowIndex;
        this.rowMsg = rowMsg;
        this.subEntryRowIndex = subEntryRowIndex;
        this.fieldKey = fieldKey;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public Integer getEntryRowIndex() {
        return entryRowIndex;
    }

    public Set<String> getRowMsg() {
        return rowMsg;
    }

    public Integer getSubEntryRowIndex() {
        return subEntryRowIndex;
    }

    public String getFieldKey() {
        return fieldKey;
    }
}
