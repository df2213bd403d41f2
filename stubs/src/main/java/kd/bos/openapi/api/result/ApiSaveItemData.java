// Stand-in for the platform's batch save result (stubs/): one bill, whether it got through, and its errors.
package kd.bos.openapi.api.result;

import java.util.List;

public class ApiSaveItemData {

    private final String id;
    private final String number;
    private final boolean billStatus;
    private final List<ApiSaveRowErrorData> errors;

    public ApiSaveItemData(String id, String number, boolean billStatus, List<ApiSaveRowErrorData> errors) {
        this.id = id;
        this.number = number;
        this.billStatus = billStatus;
        this.errors = errors;
    }

    public String getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public boolean isBillStatus() {
        return billStatus;
    }

    public List<ApiSaveRowErrorData> getErrors() {
        return errors;
    }
}
