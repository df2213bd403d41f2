// Stand-in for the platform's batch save result (stubs/): one item a bill.
package kd.bos.openapi.api.result;

import java.util.List;

public class ApiSaveResult {

    private final List<ApiSaveItemData> result;

    public ApiSaveResult(List<ApiSaveItemData> result) {
        this.result = result;
    }

    public int getSuccessCount() {
        return (int) result.stream().filter(ApiSaveItemData::isBillStatus).count();
    }

    public int getFailCount() {
        return result.size() - getSuccessCount();
    }

    public List<ApiSaveItemData> getResult() {
        return result;
    }
}
