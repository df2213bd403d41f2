/*
 * Turns a batch of bill payloads for the form named by billid into one data object each, then
 * saves, submits and audits them in that order. Each stage acts only on the primary keys the
 * previous stage reported as succeeded. Failures at every stage go into one map keyed by bill
 * number, and bills that fail submit or audit are deleted again. The form's field metadata decides
 * how each payload value is converted: date strings are parsed, nested maps carrying a number are
 * resolved to base data records, and plain scalars are set as they are. The returned data pairs
 * each bill number with "true" or with its error text.
 */
package kd.scmc.im.webapi;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 批量保存、提交并审核单据的服务 <br>
 * 组装报文如下：<br>
 * {"billid":"im_purinbill","datastr":[{"biztype":"","org":"","billstatus":"","billtype":"",
 * "biztime":"2019-11-13","orgtype":"","supplier":"",
 * "entryentity":[{"materialid":"","qty":1201,"unit":"","lotnumber":"0303"},{"materialid":"",
 * "qty":1201,"unit":"","lotnumber":"0317"}]},{},{}]}
 */

public class InvProductInBatchApiService implements IBillWebApiPlugin {
    /**
     * 需要转换的基础资料映射字段
     */
    private Map<String, String> BASEDATA_MAP_FIELDS = new HashMap<>(16);
    /**
     * 日期字段
     */
    private Set<String> DATE_FIELDS = new HashSet<>(4);
    /**
     * 日期格式化
     */
    private SimpleDateFormat SDF_TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private static final Log logger = LogFactory.getLog(InvProductInBatchApiService.class);

    /**
     * Fails with code 030 when billid is absent. When nothing saves, submit and audit are skipped
     * and auditResult stays null, which buildApiResult reads as no audited bills.
     */
    @Override
    public ApiResult doCustomService(Map<String, Object> params) {

        String billformId = (String)params.get("billid");// 单据id
        if (billformId == null) {
            return ApiResult.fail(ResManager.loadKDString("请填写billid参数。",
                    "InvProductInBatchApiService_0", "scmc-im-webapi", new Object[0]), "030");
        }
        // 存储单据全局返回信息
        Map<String, String> allBillErrorMap = new HashMap<>(8);
        // 单据编码
        Set<String> billnos = new HashSet<>();
        // 审核的信息
        OperationResult auditResult = null;
        // 构建单据模型
        List<DynamicObject> bills = buildBillModel(billformId, allBillErrorMap, params,billnos);
        // 保存
        OperationResult saveResult = save(billformId, allBillErrorMap,bills);

        List<Object> saveSuccessPkIds = saveResult.getSuccessPkIds();

        // 操作成功才提交
        if (!saveSuccessPkIds.isEmpty()) {
            OperationResult submitResult = submit(billformId, saveSuccessPkIds,
                    allBillErrorMap);
            List<Object> submitSuccessPkIds = submitResult.getSuccessPkIds();
            // 操作成功才审核
            if (!submitResult.getSuccessPkIds().isEmpty()) {
                auditResult = audit(billformId, submitSuccessPkIds,
                        allBillErrorMap);
            }
        }
        // 构建返回结果
        return buildApiResult(allBillErrorMap, billnos, auditResult);
    }
    /**
     * 构建单据模型
     */
    private List<DynamicObject> buildBillModel(String billformId, Map<String, String> allBillErrorMap, Map<String, Object> params,Set<String> billnos) {
        // datastr must be a list of maps, and each map becomes one bill. If datastr is missing the
        // loop throws, and an element of another type fails the cast; neither produces an error
        // entry.
        ArrayList<?>  datastrArray = (ArrayList<?>)params.get("datastr");
        List<DynamicObject> bills = new ArrayList<>(5);
        for (Object datastr : datastrArray) {
            LinkedHashMap<String, Object> dataStrLinkHashMap =  (LinkedHashMap<String, Object>)datastr;
            StringBuilder sbPerBillErrorInfo = new StringBuilder();
            DynamicObject dynamicObject = createDynamicObject(dataStrLinkHashMap,sbPerBillErrorInfo,billformId);
            // The bill number is read back from the built object, so errors are keyed by whatever
            // billno the payload set. Two payloads with the same billno share one entry in the set
            // and one in the error map.
            String billno = dynamicObject.getString("billno");
            billnos.add(billno);
            if (!sbPerBillErrorInfo.toString().isEmpty()) {
                allBillErrorMap.put(billno, sbPerBillErrorInfo.toString());
            }
            bills.add(dynamicObject);
        }
        // 排除编码已存在的单据
        DynamicObject[] dys =  BusinessDataServiceHelper.load(billformId,"billno,id",new QFilter("billno","in",billnos).toArray());
        for (DynamicObject dy:dys) {
            allBillErrorMap.put(dy.getString("billno"),ResManager.loadKDString("编码已存在", "InvProductInBatchApiService_1", "scmc-im-webapi", new Object[0]));
        }
        // Bills with any error-map entry are removed from the list in place, so save sees only
        // bills that converted without messages and carry new numbers.
        excludeNotMeetBill(allBillErrorMap,bills);
        return bills;
    }
    /**
     * 构建api返回结果
     */
    private ApiResult buildApiResult(Map<String, String> allBillErrorMap, Set<String> billnos, OperationResult auditResult) {
        // With no errors, every payload number maps to "true" and the code is success. Otherwise
        // the error map itself becomes the data, audited bills are added to it as "true", and the
        // whole call is marked failed. Example: bills A and B where B fails submit give {B:
        // message, A: "true"} with errorCode fail.
        ApiResult finallyApiResult = new ApiResult();
        // 没有错误信息
        if (allBillErrorMap.isEmpty()) {
            Map<String, String> returnData = new HashMap<>(billnos.size());
            Iterator<String> iterator = billnos.iterator();
            while (iterator.hasNext()) {
                returnData.put(iterator.next(), "true");
            }
            finallyApiResult.setData(returnData);
            finallyApiResult.setErrorCode("success");
        }else {
            Map<String, String> returnData = allBillErrorMap;
            // 判断审核结果
            if (auditResult !=null && auditResult.getSuccessPkIds().size()>0) {
                List<Object> successPkIds = auditResult.getSuccessPkIds();
                Map<Object, String> billNos = auditResult.getBillNos();
                for (Object successPkId:successPkIds) {
                    // The bill number is looked up by the pk object first and, if that gives
                    // nothing, by its string form.
                    String billNo = billNos.get(successPkId);
                    if (StringUtils.isEmpty(billNo)) {
                        billNo = billNos.get(successPkId.toString());
                    }
                    returnData.put(billNo, "true");
                }
            }
            finallyApiResult.setData(returnData);
            finallyApiResult.setSuccess(false);
            finallyApiResult.setErrorCode("fail");
        }
        return finallyApiResult;
    }

    /**
     * 审核
     */
    private OperationResult audit(String billformId, List<Object> billIds, Map<String,String> allBillErrorMap) {
        OperationResult auditResult = OperationServiceHelper.executeOperate("audit",billformId,billIds.toArray(),getOperateOption());
        List<Object> errorIds =  convertOperaionResultToMap(billformId,auditResult,allBillErrorMap,billIds);
        if (!errorIds.isEmpty()) {
            // Bills that fail audit are unsubmitted and then deleted, so none stays behind in the
            // submitted state. Their error text has already been stored by the converter above.
            OperationServiceHelper.executeOperate("unsubmit",billformId,errorIds.toArray(),getOperateOption());
            OperationServiceHelper.executeOperate("delete",billformId,errorIds.toArray(),getOperateOption());
        }
        return auditResult;
    }

    /**
     * 提交
     */
    private OperationResult submit(String billformId, List<Object> billIds, Map<String,String> allBillErrorMap) {
        OperationResult submitResult = OperationServiceHelper.executeOperate("submit",billformId,billIds.toArray(),getOperateOption());
        List<Object> errorIds =  convertOperaionResultToMap(billformId,submitResult,allBillErrorMap,billIds);
        // 提交失败删除id
        if (!errorIds.isEmpty()) {
            // Ids that saved but failed submit are deleted, so no bill is left saved but
            // unsubmitted. Their messages are already in the map.
            OperationServiceHelper.executeOperate("delete",billformId,errorIds.toArray(),getOperateOption());
        }
        return submitResult;
    }

    /**
     * 保存
     */
    private OperationResult save(String billformId, Map<String,String> allBillErrorMap, List<DynamicObject> alldynamicObjectData) {
        // Save runs over all remaining bills in one call. Passing null ids makes the converter
        // only record messages, with no failed-id list.
        OperationResult saveResult = OperationServiceHelper.executeOperate("save",billformId,alldynamicObjectData.toArray(new DynamicObject[alldynamicObjectData.size()]),getOperateOption());
        convertOperaionResultToMap(billformId,saveResult,allBillErrorMap,null);
        // 保存失败且没有具体错误信息的单据，提示操作的整体信息
        for (DynamicObject bill : alldynamicObjectData) {
            // A bill that is not among the saved pks and still has no message gets the operation's
            // overall message. This gives every unsaved bill an entry, so buildApiResult reports
            // failure.
            if (!saveResult.getSuccessPkIds().contains(bill.getPkValue()) && allBillErrorMap.get(bill.getString("billno")) == null) {
                allBillErrorMap.put(bill.getString("billno"), saveResult.getMessage());
            }
        }
        return saveResult;
    }
    /**
     * 构建操作参数
     */
    private OperateOption getOperateOption() {
        // Each call builds a fresh option with ignoreinteraction set to "true". Every save,
        // submit, audit, unsubmit and delete here uses it.
        OperateOption option = OperateOption.create();
        option.setVariableValue("ignoreinteraction",String.valueOf(true));
        return option;
    }
    /**
     * 排除出不能执行的单据
     */
    private List<DynamicObject> excludeNotMeetBill(Map<String,String> allBillErrorMap, List<DynamicObject> alldynamicObjectData) {
        List<DynamicObject> excludeBill = new ArrayList<>(5);
        // With an empty map no bill can match, so the scan is skipped. Removal goes through the
        // iterator so the list can shrink while it is being walked.
        if (!allBillErrorMap.isEmpty()) {
            for (Iterator<DynamicObject> iterator = alldynamicObjectData.iterator(); iterator.hasNext();) {
                DynamicObject dynamicObject = iterator.next();
                if (allBillErrorMap.get(dynamicObject.getString("billno")) != null) {
                    excludeBill.add(dynamicObject);
                    iterator.remove();
                }
            }
        }
        return excludeBill;
    }
    /**
     *保存、提交、审核执行结果转换
     */
    private List<Object> convertOperaionResultToMap(String billformId,  OperationResult operationResult,Map<String,String> allBillErrorMap,List<Object> billIds) {
        // Failed ids are the given ids missing from the success list, and the scan runs only when
        // the counts differ. Example: ids [1,2,3] with successes [1,3] give errorIds [2]. With
        // null ids, as passed from save, the result is always empty.
        List<Object> successPkIds = operationResult.getSuccessPkIds();
        List<Object> errorIds = new ArrayList<>();

        //出错的数据的id
        if (billIds !=null && billIds.size() != successPkIds.size()) {
            for (Object billId:billIds) {
                if (!successPkIds.contains(billId)) {
                    errorIds.add(billId);
                }
            }
        }
        //没有具体错误信息的失败数据
        List<Object> errorMsgIds = new ArrayList<>(errorIds);
        Set<String> billnos = new HashSet<>(3);
        List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
        for (IOperateInfo errorInfo : allErrorOrValidateInfo) {
            String errorMessage = errorInfo.getMessage();
            // Each error message is read as bill number, colon, text. The part before the first
            // colon becomes the key in the error map and all after it the message. A message
            // without a colon names no bill, so its bill gets the operation's overall message.
            String[] strings = errorMessage.split(":", 2);
            if (strings.length < 2) {
                continue;
            }
            String billNo = strings[0];
            String msg = strings[1];
            // Within one call, a second message for the same bill goes in front of the first with
            // no separator: "A01:unit missing" after "A01:qty empty" gives "unit missingqty
            // empty". The first message in a call replaces any text an earlier stage stored for
            // that bill.
            if (billnos.contains(billNo)) {
                allBillErrorMap.put(billNo,msg + allBillErrorMap.get(billNo));
            }else {
                allBillErrorMap.put(billNo,msg);
            }
            billnos.add(billNo);
            // 已有错误信息的id无需再补充提示
            Object pkValue = errorInfo.getPkValue();
            if (errorIds != null && errorIds.contains(pkValue)) {
                errorMsgIds.remove(pkValue);
            }
        }
        if (errorMsgIds != null && !errorMsgIds.isEmpty()) {
            // Bill numbers for the ids still lacking their own message are read from the database.
            // The operation's overall message is then put before any text the bill already has, or
            // stored alone.
            QFilter q = new QFilter("id","in",errorMsgIds);
            DynamicObjectCollection bills = QueryServiceHelper.query(billformId,"id,billno",q.toArray());
            // 提示不在成功ids集合的失败订单提示
            String message = operationResult.getMessage();
            for(DynamicObject bill: bills){
                String billNo = bill.getString("billno");
                if (allBillErrorMap.get(billNo) != null) {
                    allBillErrorMap.put(billNo,message + allBillErrorMap.get(billNo));
                }else {
                    allBillErrorMap.put(billNo,message);
                }
            }
        }
        return errorIds;
    }
    /**
     *根据报文创建单据数据对象
     */
    private DynamicObject createDynamicObject(LinkedHashMap<String, Object> dataStrLinkHashMap,StringBuilder sbPerBillErrorInfo,String billformId) {
        // Field metadata is scanned on every call. Base data fields are recorded with the entity
        // they point to, and date-time fields are noted, both in instance collections that
        // setValue and setBaseDataValue read. These collections are only added to, so they keep
        // entries from every form this instance has handled.
        DynamicObject  dysObj = BusinessDataServiceHelper.newDynamicObject(billformId);
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(billformId);
        Map<String,IDataEntityProperty> allFiledsInfo = dataEntityType.getAllFields();
        for (Map.Entry<String, IDataEntityProperty> entry:allFiledsInfo.entrySet()) {
            // 获取基础资料属性对应映射的基础资料实体标识
            if (entry.getValue() instanceof BasedataProp) {
                BasedataProp basedataProp = (BasedataProp) entry.getValue();
                String entityId = basedataProp.getBaseEntityId();
                BASEDATA_MAP_FIELDS.put(entry.getKey(), entityId);
                continue;
            }
            if (entry.getValue() instanceof DateTimeProp) {
                DATE_FIELDS.add(entry.getKey());
            }
        }
        Set<String> allFiledsSet = allFiledsInfo.keySet();
        // 填充单据数据 - 单据层
        for(Map.Entry<String, Object> entry : dataStrLinkHashMap.entrySet()){
            Object value = entry.getValue();
            String key = entry.getKey();
            // 过滤非此实体的key
            if(!allFiledsSet.contains(key) && !(value instanceof ArrayList<?>)) {
                continue;
            }
            // A list value matches none of setValue's cases, so only the row loop below fills the
            // entry.
            setValue(key,value,dysObj,sbPerBillErrorInfo);
            // 分录信息
            if (value instanceof ArrayList<?>) {
                DynamicObjectCollection billentryCollection =   (DynamicObjectCollection)dysObj.get(key);
                for (Object rowData:(ArrayList<?>)value) {
                    // Each payload row adds one new entry row before its fields are set. Row keys
                    // are checked against the same field set as the head, so entry fields must
                    // appear there to be filled.
                    DynamicObject dysRowData = billentryCollection.addNew();
                    LinkedHashMap<String,Object> row = (LinkedHashMap<String,Object>)rowData;
                    for (Map.Entry<String, Object> tmp:row.entrySet()) {
                        String rowKey = tmp.getKey();
                        if (!allFiledsSet.contains(rowKey)) {
                            continue;
                        }
                        setValue(rowKey,tmp.getValue(),dysRowData,sbPerBillErrorInfo);
                    }
                }
            }
        }
        return dysObj;
    }

    /**
     * 设置DynamicObject中的简单类型属性
     */
    private void setValue(String key,Object value,DynamicObject dys,StringBuilder sbPerBillErrorInfo) {
        // 日期格式
        if (DATE_FIELDS.contains(key)) {
            try {
                // A Date is stored unchanged. A ten-character string is taken as a date only, so
                // "2019-11-13" becomes "2019-11-13 00:00:00" before parsing. Any other string must
                // already match yyyy-MM-dd HH:mm:ss. Values of other types leave a date field
                // unset, with no message.
                if (value instanceof Date) {
                    dys.set(key, value);
                } else if (value instanceof String) {
                    int value_length = ((String) value).length();
                    if (value_length == 10) {
                        value = value + " 00:00:00";
                        dys.set(key, SDF_TIME.parse((String) value));
                    } else {
                        dys.set(key, SDF_TIME.parse((String) value));
                    }
                }
            } catch (ParseException e) {
                // A parse failure adds a per-bill message naming the field and leaves the field
                // unset. The message later drops the bill before save.
                sbPerBillErrorInfo.append(String.format(ResManager.loadKDString("输入的“%s”参数日期格式有误。", "InvReserveCreateApiService_0", "scmc-im-webapi",
                        new Object[0]), key));
                logger.error(e);
            }
        }
        // 非日期的简单类型字段
        if(!DATE_FIELDS.contains(key) && (value instanceof String || value instanceof BigDecimal || value instanceof Integer || value instanceof Long)) {
            dys.set(key, value);
        }
        // 基础资料字段
        if (value instanceof LinkedHashMap) {
            setBaseDataValue(key, value, dys, sbPerBillErrorInfo);
        }
    }
    /**
     *  设置DynamicObject中的基础资料属性
     */
    private void setBaseDataValue(String key,Object value, DynamicObject dysObj,StringBuilder sbPerBillErrorInfo) {
        // Only keys recorded as base data fields are resolved. A map without a number is ignored
        // and records no error.
        String BASEDATA_MAP_FIELDS_value = BASEDATA_MAP_FIELDS.get(key);
        if (BASEDATA_MAP_FIELDS_value != null) {
            Object number_value = ((LinkedHashMap<?, ?>)value).get("number");
            if (number_value == null) {
                return;
            }
            DynamicObject tmp = null;
            // The lookup field depends on the target entity: operators are matched by
            // operatorname, material inventory info by its master's number, and every other entity
            // by number. A single record is loaded from cache.
            if ("bd_operator".equals(BASEDATA_MAP_FIELDS_value)) {
                // 操作员
                tmp = BusinessDataServiceHelper.loadSingleFromCache(BASEDATA_MAP_FIELDS_value,"id,operatorname",
                        new QFilter("operatorname", "=", number_value).toArray());
            }else if ("bd_materialinventoryinfo".equals(BASEDATA_MAP_FIELDS_value)) {
                // 物料库存属性
                tmp = BusinessDataServiceHelper.loadSingleFromCache(BASEDATA_MAP_FIELDS_value,"id,masterid.number,enableserial",
                        new QFilter("masterid.number", "=", number_value).toArray());
            }else {
                // 其他以编码为主的基础资料
                tmp = BusinessDataServiceHelper.loadSingleFromCache(BASEDATA_MAP_FIELDS_value,"id,number",
                        new QFilter("number", "=", number_value).toArray());
            }
            // An unknown number adds a per-bill message with the field and the number, which
            // excludes the bill before save. The field stays empty.
            if (tmp == null) {
                sbPerBillErrorInfo.append(String.format(
                        ResManager.loadKDString("“%1$s”的编码“%2$s”不存在。", "InvReserveCreateApiService_1",
                                "scmc-im-webapi", new Object[0]),
                        key, number_value));

                return;
            }
            dysObj.set(key, tmp);
        }

    }
}
