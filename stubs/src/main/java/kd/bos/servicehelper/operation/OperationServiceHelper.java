// Stand-in for the platform's operation service (stubs/): save (new bills in status A; a bill number must be
// filled and unused), submit A->B, audit B->C, unsubmit B->A and delete (A only). A bill that breaks the status
// rule or leaves a must-fill field of the schema empty fails with the message "billno:reason".
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;

public class OperationServiceHelper {

    /**
     * These fixed status steps take the place of the operation settings in the metadata; the
     * platform also runs the validators and plugins set up for the entity's operations, and none
     * of them run here.
     */
    private static final Map<String, String[]> RULES = Map.of(
            "submit", new String[] {"A", "B", "提交"},
            "audit", new String[] {"B", "C", "审核"},
            "unsubmit", new String[] {"B", "A", "撤销"},
            "delete", new String[] {"A", null, "删除"});

    public static OperationResult executeOperate(String operationKey, String entityName, Object[] pkIds, OperateOption option) {
        List<DynamicObject> bills = new ArrayList<>();
        for (Object pk : pkIds) {
            DynamicObject bill = DB.load(entityName, pk);
            if (bill == null) {
                // 单据不存在：无实体类型的占位对象
                bill = new DynamicObject(null);
                bill.set("id", pk);
            }
            bills.add(bill);
        }
        return executeOperate(operationKey, entityName, bills.toArray(new DynamicObject[0]), option);
    }

    /**
     * option is ignored here, while the platform reads operation variables from it during the
     * operation.
     */
    public static OperationResult executeOperate(String operationKey, String entityName, DynamicObject[] objects, OperateOption option) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        boolean hasStatus = type.getFields().containsKey("billstatus");
        OperationResult result = new OperationResult();
        for (DynamicObject bill : objects) {
            String billNo = bill.getString("billno");
            String error;
            try {
                error = "save".equals(operationKey) ? save(type, bill, hasStatus) : change(operationKey, type, bill, hasStatus);
            } catch (RuntimeException e) {
                error = e.getMessage();
            }
            if (error == null) {
                result.getSuccessPkIds().add(bill.getPkValue());
                result.getBillNos().put(bill.getPkValue(), billNo);
            } else {
                Object pk = bill.getPkValue();
                String message = (billNo == null ? "" : billNo) + ":" + error;
                result.getAllErrorOrValidateInfo().add(new IOperateInfo() {
                    @Override
                    public String getMessage() {
                        return message;
                    }

                    @Override
                    public Object getPkValue() {
                        return pk;
                    }
                });
            }
        }
        if (!result.isSuccess()) {
            result.setMessage(String.format("%d张单据操作失败。", result.getAllErrorOrValidateInfo().size()));
        }
        return result;
    }

    private static String save(MainEntityType type, DynamicObject bill, boolean hasStatus) {
        String billNo = bill.getString("billno");
        if (type.getFields().containsKey("billno")) {
            if (billNo == null || billNo.trim().isEmpty()) {
                return "单据编号不能为空。";
            }
            List<Object> params = List.of(billNo, bill.getPkValue() == null ? 0L : bill.getPkValue());
            if (!DB.query("SELECT fid FROM " + type.getTable() + " WHERE fbillno = ? AND fid <> ?", params).isEmpty()) {
                return "单据编号已被使用。";
            }
        }
        String missing = missing(type, bill, "save");
        if (missing != null) {
            return missing;
        }
        if (hasStatus && bill.getString("billstatus") == null) {
            bill.set("billstatus", "A");
        }
        DB.save(bill);
        return null;
    }

    private static String change(String operationKey, MainEntityType type, DynamicObject bill, boolean hasStatus) {
        String[] rule = RULES.get(operationKey);
        if (rule == null) {
            return "不支持的操作" + operationKey + "。";
        }
        if (bill.getDataEntityType() == null) {
            return "单据不存在。";
        }
        if (hasStatus && !rule[0].equals(bill.getString("billstatus"))) {
            return "单据状态不是" + rule[0] + "，不能" + rule[2] + "。";
        }
        String missing = missing(type, bill, operationKey);
        if (missing != null) {
            return missing;
        }
        if (rule[1] == null) {
            DB.delete(type, bill.getPkValue());
        } else if (hasStatus) {
            bill.set("billstatus", rule[1]);
            DB.save(bill);
        }
        return null;
    }

    /** The reason when a must-fill field of the operation is empty. */
    private static String missing(MainEntityType type, DynamicObject bill, String operationKey) {
        for (String field : type.getMustInput(operationKey)) {
            Object value = bill.get(field);
            if (value == null || value.toString().trim().isEmpty()) {
                return "“" + field + "”不能为空。";
            }
        }
        return null;
    }
}
