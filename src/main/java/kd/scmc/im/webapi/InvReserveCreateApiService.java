/*
 * Creates a reservation against an inventory balance from a web API call. doCustomService reads
 * the "data" map, initFieldsInfo loads the sbs_reservation field metadata, and checkInputParam
 * validates the keys and converts the values into SAVE_MAP. createReserveRecord then writes a
 * msmod_reserve_record row and raises the lock quantities on the matching im_inv_realbalance row.
 * The metadata-derived field sets and SAVE_MAP are instance state shared by these methods, so
 * initFieldsInfo must run before validation, and validation before the values are copied onto the
 * reservation object.
 */
package kd.scmc.im.webapi;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 自定义接口: InvReserveCreateApiService
 *
 */
public class InvReserveCreateApiService implements IBillWebApiPlugin {

	private static final Log log = LogFactory.getLog(InvReserveCreateApiService.class);

	/**
	 * Every one of these keys must be present in the request; if any is absent, the call fails
	 * with code 001 and lists the missing names.
	 */
	private static final Set<String> MUST_INPUT_STRINGS = new HashSet<>(Arrays.asList(
			"demandformid","demandnumber","demandid","demandentryid","demandseq","demanddate",
			"demandorg","materiel","demandunit","demandqty","reserveqty","reservebaseqty",
			"reservetype","reveredept","reservecust","reserveoperate","reserveenddate","reserveprctype",
			"supplyformid","supplybillid","supplyentryid","supplyorgid","supplystockid"));

	// key是字段名，value是基础资料实体的id
	private Map<String, String> BASEDATA_MAP_FIELDS = new HashMap<>(16);
	/**
	 * Names of sbs_reservation fields of date type, filled by initFieldsInfo; request values for
	 * these are parsed as yyyy-MM-dd.
	 */
	private Set<String> DATE_FIELDS = new HashSet<>(4);

	/**
	 * All field names of sbs_reservation; any request key outside this set is rejected with code
	 * 020.
	 */
	private Set<String> allReservationFiledsInfo = new HashSet<>(30);

	private static final String FORMID = "sbs_reservation"; //预留单唯一标识
	/**
	 * Converted request values keyed by field name: base data become primary keys, dates become
	 * Date objects, and everything else is kept as sent.
	 */
	private Map<String, Object> SAVE_MAP = new HashMap<>(32);

	@Override
	public ApiResult doCustomService(Map<String, Object> params) {

		@SuppressWarnings("unchecked")
		LinkedHashMap<String, Object> param = (LinkedHashMap<String, Object>) params.get("data");
		// Must come before validation: until it runs, the known-field set is empty and the base
		// data and date sets are unfilled, so every key would be rejected.
		initFieldsInfo();
		ApiResult checkInputParamApiResult = checkInputParam(param);
		if (!checkInputParamApiResult.getSuccess()) {
			return checkInputParamApiResult;
		}
		// The reservation object is only built in memory here; it carries the converted values
		// into createReserveRecord.
		DynamicObject reservationDys = BusinessDataServiceHelper.newDynamicObject(FORMID);
		for (Map.Entry<String, Object> entry : SAVE_MAP.entrySet()) {
			reservationDys.set(entry.getKey(), entry.getValue());
		}
		// 创建预留记录
		DynamicObject reserveRecord = createReserveRecord(reservationDys);
		// A null means no balance row has the id given in supplybillid, which is reported with
		// code 010.
		if (reserveRecord == null) {
			return ApiResult.fail(String.format(
					ResManager.loadKDString("供给单据“%s”不存在。", "InvReserveCreateApiService_2", "scmc-im-webapi",
							new Object[0]),
					reservationDys.get("supplybillid")), "010");
		}
		Map<String, Object> returnData = new HashMap<>();
		Set<Object> setPkIds = new HashSet<>(2);
		setPkIds.add(reserveRecord.getPkValue());
		// The success payload holds the single primary key of the new reserve record.
		returnData.put("successPkIds", setPkIds);
		return ApiResult.success(returnData);
	}

	/**
	 * 检查输入值
	 *
	 * @param param 入参
	 */

	private ApiResult checkInputParam(LinkedHashMap<String, Object> param) {
		Set<String> paramKeys = param.keySet();
		Set<String> notAllReservationFiledsInfo = new HashSet<>(paramKeys);
		Set<String> notMustInputParams = new HashSet<>(MUST_INPUT_STRINGS);
		// Two set differences: keys sent that are not fields of the form, and required keys not
		// sent. For example, sending foo and omitting demandqty fails with 020 for foo, because
		// that check runs before the 001 check.
		notAllReservationFiledsInfo.removeAll(allReservationFiledsInfo);
		notMustInputParams.removeAll(paramKeys);
		if (notAllReservationFiledsInfo.size() != 0) {
			return ApiResult.fail(String.format(
					ResManager.loadKDString("未储存输入参数“%s”的相关信息,请更换查询条件。", "InvAccQueryApiService_1",
							"scmc-im-webapi", new Object[0]),
					notAllReservationFiledsInfo), "020");
		}
		if (notMustInputParams.size() != 0) {
			return ApiResult.fail(String.format(
					ResManager.loadKDString("请输入参数“%s”。", "InvAccQueryApiService_0", "scmc-im-webapi", new Object[0]),
					notMustInputParams), "001");
		}

		Set<String> reservationBaseDataFields = BASEDATA_MAP_FIELDS.keySet();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		for (String inputKey : paramKeys) {
			Object inputKey_Value = param.get(inputKey);
			// Base data values must be maps holding a number; a value of any other type makes the
			// cast throw.
			if (reservationBaseDataFields.contains(inputKey)) {
				@SuppressWarnings("unchecked")
				ApiResult resultInputParamFormat = checkInputBaseDataValid((LinkedHashMap<String, Object>) inputKey_Value, inputKey);
				if (!resultInputParamFormat.getSuccess()) {
					return resultInputParamFormat;
				}
			} else if (DATE_FIELDS.contains(inputKey)) {
				// The value is parsed with the yyyy-MM-dd pattern; a string the pattern cannot
				// read raises ParseException and returns code 098 naming the field.
				try {
					SAVE_MAP.put(inputKey, sdf.parse((String) inputKey_Value));
				} catch (ParseException e) {
					log.error(e);
					return ApiResult.fail(String.format(
							ResManager.loadKDString("输入的“%s”参数日期格式有误。", "InvReserveCreateApiService_0",
									"scmc-im-webapi", new Object[0]),
							inputKey), "098");
				}
			} else {
				SAVE_MAP.put(inputKey, inputKey_Value);
			}
		}

		return new ApiResult();
	}

	/**
	 * 检查基础资料数据
	 *
	 * @param baseDataParam 入参
	 */
	private ApiResult checkInputBaseDataValid(LinkedHashMap<String, Object> baseDataParam, String key) {
		// 基础资料参数需包含number，没有就提示输入参数有误
		String value = (String) baseDataParam.get("number");
		// A map without a number gives code 099 naming the field.
		if (value == null) {
			return ApiResult.fail(String.format(
					ResManager.loadKDString("输入参数的“%s”行格式有误。", "InvAccQueryApiService_2", "scmc-im-webapi", new Object[0]),
					key), "099");
		}
		DynamicObject dys = null;
		// Operator base data is matched on operatornumber, and all other base data fields on
		// number, through the cached single-row loader.
		if (key.equals("reserveoperate")) {
			dys = BusinessDataServiceHelper.loadSingleFromCache(BASEDATA_MAP_FIELDS.get(key), "id,operatornumber",
					new QFilter("operatornumber", "=", value).toArray());
		} else {
			dys = BusinessDataServiceHelper.loadSingleFromCache(BASEDATA_MAP_FIELDS.get(key), "id,number",
					new QFilter("number", "=", value).toArray());
		}
		// When no record matches, the call fails with code 010, naming the field and the number
		// sent.
		if (dys == null) {
			return ApiResult.fail(String.format(
					ResManager.loadKDString("“%1$s”的编码“%2$s”不存在。", "InvReserveCreateApiService_1", "scmc-im-webapi",
							new Object[0]),
					key, value), "010");
		}
		// Stores the record's primary key rather than the number, so the reservation field
		// receives an id.
		SAVE_MAP.put(key, dys.getPkValue());
		return new ApiResult();
	}

	/**
	 * 存储表单字段 及 该字段基础数据id
	 */
	private void initFieldsInfo() {
		Map<String, IDataEntityProperty> sbsReservationMapFieldInfo = EntityMetadataCache
				.getDataEntityType(FORMID).getAllFields();
		allReservationFiledsInfo = sbsReservationMapFieldInfo.keySet();
		for (Map.Entry<String, IDataEntityProperty> entry : sbsReservationMapFieldInfo.entrySet()) {
			// Base data properties map to their target entity id, which is later used for lookups;
			// date properties are collected for parsing; other types need no conversion.
			if (entry.getValue() instanceof BasedataProp) {
				BasedataProp basedataProp = (BasedataProp) entry.getValue();
				String entityId = basedataProp.getBaseEntityId();
				BASEDATA_MAP_FIELDS.put(entry.getKey(), entityId);
			} else if (entry.getValue() instanceof DateProp) {
				DATE_FIELDS.add(entry.getKey());
			}
		}
	}
	/**
	 * 创建预留记录表，供给的余额不存在时返回 null。同一时刻只有一个请求读取并锁定余额数量
	 * @param reserveLinkData sbs_reservation row
	 */
	private static synchronized DynamicObject createReserveRecord(DynamicObject reserveLinkData) {
		// Static synchronization makes concurrent calls in this process take turns, so each one
		// reads the lock quantities only after the previous call has saved its update.
		DynamicObject reserveRecord = BusinessDataServiceHelper.newDynamicObject("msmod_reserve_record");
		// set field info
		Object balId = reserveLinkData.get("supplybillid");
		BigDecimal reservebaseqty = reserveLinkData.getBigDecimal("reservebaseqty");
		BigDecimal reserveqty = reserveLinkData.getBigDecimal("reserveqty");
		BigDecimal reserveunit2ndqty = reserveLinkData.getBigDecimal("reserveunit2ndqty");

		// The balance row id comes from supplybillid; when the row is missing, the method returns
		// here before anything is changed.
		DynamicObject bal = BusinessDataServiceHelper.loadSingle("im_inv_realbalance",
				"id,lockbaseqty,lockqty,lockqty2nd,avbbaseqty,avbqty,avbqty2nd,baseqty,qty,qty2nd", new QFilter("id", "=", balId).toArray());
		if (bal == null) {
			return null;
		}

		reserveRecord.set("bill_obj", reserveLinkData.get("demandformid"));
		reserveRecord.set("bill_no", reserveLinkData.get("demandnumber"));// bill_no
		reserveRecord.set("bill_id", reserveLinkData.get("demandid"));//bill_id
		reserveRecord.set("billentry_id", reserveLinkData.get("demandentryid"));//billentry_id
		// Demand source and supply source are both fixed to 1 for records created through this
		// API.
		reserveRecord.set("bill_source", "1");// bill_source 需求来源
		reserveRecord.set("entry_name", reserveLinkData.get("billentry"));// 分录名
		reserveRecord.set("billentry_seq", reserveLinkData.get("demandseq"));// billentry_seq
		reserveRecord.set("bal_id", balId);// bal_id
		reserveRecord.set("base_qty", reservebaseqty);             // base_qty
		reserveRecord.set("qty", reserveqty);
		reserveRecord.set("qty2nd", reserveunit2ndqty); // qty2nd
		reserveRecord.set("bal_source", "1"); // 供给来源

		// set bal (lock qty)
		BigDecimal lockbaseqty = bal.getBigDecimal("lockbaseqty").add(reservebaseqty);
		BigDecimal lockqty = bal.getBigDecimal("lockqty").add(reserveqty);
		BigDecimal lockqty2nd = bal.getBigDecimal("lockqty2nd").add(reserveunit2ndqty);

		bal.set("lockbaseqty", lockbaseqty);// lockbaseqty 锁定基本数量
		bal.set("lockqty", lockqty);// lockqty 锁定数量
		bal.set("lockqty2nd", lockqty2nd);// lockqty2nd 锁定数量（辅）

		// Available quantities are recomputed as total minus the new lock, not adjusted step by
		// step, so avb equals total minus lock for each unit.
		bal.set("avbbaseqty", bal.getBigDecimal("baseqty").subtract(lockbaseqty));// 可用基本数量
		bal.set("avbqty", bal.getBigDecimal("qty").subtract(lockqty));// 可用数量
		bal.set("avbqty2nd", bal.getBigDecimal("qty2nd").subtract(lockqty2nd));// 可用数量（辅）

		// Both saves run in one new transaction: if either throws, markRollback undoes the reserve
		// record as well, and the exception propagates to the caller.
		try(TXHandle tx = TX.requiresNew("createReserveRecord")){
			try {
				SaveServiceHelper.save(new DynamicObject[] {reserveRecord});
				SaveServiceHelper.save(new DynamicObject[] {bal});
			} catch (Exception e) {
				tx.markRollback();
				throw e;
			}
		}
		return reserveRecord;
	}
}
