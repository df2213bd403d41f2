/*
 * Post-processes the reply of a bill save Open API before it is turned into JSON, and undoes the
 * bills that failed. serialize reads the target form number from the request URL through
 * getFormIdByUrl and collects the ids of failed bills. It hands them to rollBackFailBills, which
 * unsubmits and then deletes them with the options from getOperateOption, folding operation errors
 * into one message per id through convertOperationResultToMap. Any exception turns the whole reply
 * into a generic 500 result that carries the request trace id.
 */
package kd.scmc.im.webapi;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.api.plugin.ApiSerializerPlugin;
import kd.bos.openapi.api.plugin.SerializerResult;
import kd.bos.openapi.api.result.ApiSaveItemData;
import kd.bos.openapi.api.result.ApiSaveResult;
import kd.bos.openapi.api.result.ApiSaveRowErrorData;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.StringUtils;

public class InvBillApiSerializerPlugin implements ApiSerializerPlugin {

    protected static final Log logger = LogFactory.getLog(InvBillApiSerializerPlugin.class);
    @Override
    public SerializerResult serialize(Object response, String accept, String contentType) {
        try {
            // Replies that are not OpenApiResult are only logged, then serialized unchanged.
            if (response instanceof OpenApiResult) {
                String formId = getFormIdByUrl();
                // 构造封装结果
                ApiSaveResult apiSaveResult = (ApiSaveResult) ((OpenApiResult) response).getData();
                // formId is null when the URL has no "/v2" part or no API record matches it; the
                // reply is then serialized as it came.
                if (formId != null && apiSaveResult != null && apiSaveResult.getFailCount() > 0) {
                    // 生成新的错误信息
                    Map<Long, List<ApiSaveRowErrorData>> billErrors = new HashMap<>(16);
                    // 获取失败的单据ID
                    Set<Long> failBillIds = new HashSet<>(16);
                    List<ApiSaveItemData> dataResult = apiSaveResult.getResult();
                    if (dataResult != null && !dataResult.isEmpty()) {
                        for (ApiSaveItemData itemData : dataResult) {
                            if (!itemData.isBillStatus()) {
                                String id = itemData.getId();
                                // Failed items without an id cannot be looked up, so they are
                                // neither rolled back nor given a rollback message.
                                if (StringUtils.isEmpty(id)) {
                                    continue;
                                }
                                // A non-numeric id throws NumberFormatException here, which falls
                                // to the catch and replaces the reply.
                                Long billId = Long.valueOf(id);
                                failBillIds.add(billId);
                                List<ApiSaveRowErrorData> errors = itemData.getErrors();
                                if (errors != null && !errors.isEmpty()) {
                                    // The item's own error list is stored, not a copy, so adding
                                    // to it later changes the serialized reply.
                                    billErrors.put(billId, errors);
                                }
                            }
                        }

                        if (!failBillIds.isEmpty()) {
                            Map<Long, String> allRollBackBillErrorMap = rollBackFailBills(formId, failBillIds);
                            if (!allRollBackBillErrorMap.isEmpty()) {
                                for (Map.Entry<Long, String> entry : allRollBackBillErrorMap.entrySet()) {
                                    List<ApiSaveRowErrorData> errors = billErrors.get(entry.getKey());
                                    // A bill whose rollback failed but which had no row errors
                                    // keeps its item unchanged; the rollback message is dropped.
                                    if (errors == null) {
                                        continue;
                                    }
                                    errors.add(new ApiSaveRowErrorData(formId, null, new HashSet<>(Collections.singletonList(entry.getValue())), null, null));
                                }
                            }
                        }
                    }
                }
            } else {
                logger.info("返回结果数据不是 ApiSaveResult 类型，无法处理。");
            }

            // The response is serialized after the rollback so that any appended rollback errors
            // are included.
            String resStr = SerializationUtils.toJsonString(response);
            return new SerializerResult(contentType, resStr);
        } catch (Exception e) {
            logger.error("系统调用接口异常：", e);
            // The trace id lets a caller's report be matched to the error logged just above.
            String errorMsg = String.format(ResManager.loadKDString("系统调用接口异常，请联系管理员，traceId为“%1$s”。", "IM-E-356853", "scmc-im-webapi", new Object[0]), RequestContext.get().getTraceId());
            OpenApiResult errorResult = new OpenApiResult(false, "500", errorMsg, null);
            return new SerializerResult(contentType, SerializationUtils.toJsonString(errorResult));
        }
    }

    /**
     * 回滚失败的单据：提交状态的先反提交，再删除暂存状态的单据
     */
    private Map<Long, String> rollBackFailBills(String formId, Set<Long> failBillIds) {
        Map<Long, String> allRollBackBillErrorMap = new HashMap<>(16);
        Set<Long> saveStatusBillIds =  new HashSet<>(16);
        Set<Long> submitStatusBillIds =  new HashSet<>(16);
        // Only id and status are read. Ids that no longer exist come back as no rows, and bills in
        // any status other than "A" or "B" are neither unsubmitted nor deleted.
        DynamicObjectCollection billDataCollection = QueryServiceHelper.query(formId, "id,billstatus", new QFilter("id", "in", failBillIds).toArray());
        if (billDataCollection == null || billDataCollection.isEmpty()) {
            return allRollBackBillErrorMap;
        }
        for (DynamicObject billData : billDataCollection) {
            String billStatus = billData.getString("billstatus");
            Long billId = billData.getLong("id");
            if ("A".equals(billStatus)) {
                saveStatusBillIds.add(billId);
            } else if ("B".equals(billStatus)) {
                submitStatusBillIds.add(billId);
            }
        }

        // 先执行反提交操作
        if (!submitStatusBillIds.isEmpty()) {
            // Unsubmit must run before delete: each bill unsubmitted successfully joins the
            // save-status set and is deleted in the same call below.
            OperationResult unSubmitResult = OperationServiceHelper.executeOperate("unsubmit", formId, submitStatusBillIds.toArray(), getOperateOption());
            List<Object> successPkIds = unSubmitResult.getSuccessPkIds();
            for (Object billId: successPkIds) {
                saveStatusBillIds.add((Long) billId);
            }
            // Bills whose unsubmit failed stay out of the delete set, so only their unsubmit
            // errors are recorded.
            if (!unSubmitResult.isSuccess()) {
                convertOperationResultToMap(unSubmitResult, allRollBackBillErrorMap);
            }
        }
        // 执行删除操作
        if (!saveStatusBillIds.isEmpty()) {
            OperationResult deleteResult = OperationServiceHelper.executeOperate("delete", formId, saveStatusBillIds.toArray(), getOperateOption());
            if (!deleteResult.isSuccess()) {
                convertOperationResultToMap(deleteResult, allRollBackBillErrorMap);
            }
        }

        return allRollBackBillErrorMap;
    }

    /**
     * 根据url查询formId
     */
    private String getFormIdByUrl() {
        String url = RequestContext.get().getClientUrl();
        // Only the part from "/v2" on is compared, so a path such as "/kapi/v2/x/y" is looked up
        // as "/v2/x/y".
        int startIndex = url.indexOf("/v2");
        if (startIndex == -1) {
            return null;
        }
        String urlFormat = url.substring(startIndex);
        // Reads from cache, so an API record only counts once its urlformat equals that path.
        DynamicObject apiObject = BusinessDataServiceHelper.loadSingleFromCache("openapi_apilist", "id,bizobject.number", new QFilter("urlformat","=",urlFormat).toArray());
        if (apiObject != null) {
            return (String) apiObject.get("bizobject.number");
        }
        return null;
    }


    /**
     * The operation's overall message is put in front of a bill's first entry only; later errors
     * for the same id, for example from delete after a failed unsubmit, are appended with a
     * newline. So with overall message "M" and errors "e1", "e2" for one id, the entry becomes
     * "M\ne1\ne2\n".
     */
    private void convertOperationResultToMap(OperationResult operationResult, Map<Long, String> allRollBackBillErrorMap) {
        StringBuilder errorMsgBuilder = new StringBuilder();
        if (!StringUtils.isEmpty(operationResult.getMessage())) {
            errorMsgBuilder.append(operationResult.getMessage()).append("\n");
        }
        List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
        for (IOperateInfo errorInfo : allErrorOrValidateInfo) {
            String errorMessage = errorInfo.getMessage();
            // The cast expects Long primary keys, as the ids sent to the operation were.
            Long pkValue = (Long) errorInfo.getPkValue();
            if (allRollBackBillErrorMap.containsKey(pkValue)) {
                allRollBackBillErrorMap.put(pkValue, allRollBackBillErrorMap.get(pkValue) + errorMessage + "\n");
            } else {
                allRollBackBillErrorMap.put(pkValue, errorMsgBuilder + errorMessage + "\n");
            }
        }
    }

    /**
     * A fresh option object is built for each operation call, so the unsubmit and delete calls do
     * not share one.
     */
    private OperateOption getOperateOption() {
        OperateOption option = OperateOption.create();
        // The same three variables are set for both unsubmit and delete.
        option.setVariableValue("ignoreValidation", "true");
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("WF", "false");
        return option;
    }
}
