/*
 * Answers one open API call with the stock of one material in one organization, returned as a JSON
 * list of maps. The entry method checks the parameters and resolves the material number to an id.
 * It then sums the real balance rows by a fixed dimension list into one map per group, with
 * quantities split by stock status. Unless onlyAvailable is true, it also adds pending
 * purchase-order receipts and open manufacturing-order quantities, folding bill groups that match
 * a balance group into that map and appending the rest as extra items. Owner, keeper and
 * auxiliary-property display text is then looked up in batches and written into the items.
 */
package kd.scmc.im.webapi;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.sbd.vector.helper.VDBVectorStoreHelper;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scmc.im.utils.DateUtils;

/**
 * @description: 全局库存查询（包含在途库存）接口，提供多维度库存数据查询等方法
 */
@ApiController(desc = "全局库存查询接口", value = "scmc")
public class InvGlobalInventoryApiService {

	private static final Log logger = LogFactory.getLog(InvGlobalInventoryApiService.class);
	/**
	 * Stock status ids compared with each balance row's invstatus in queryBalanceData; a row with
	 * any other status still creates its group but adds no quantity.
	 */
	private static final long INV_STATUS_AVB = 691928582720825344L;
	private static final long INV_STATUS_FREEZE = 691930486079203328L;
	private static final long INV_STATUS_PRE = 691930349319792640L;
	private static final long INV_STATUS_TRANSIT = 1083822835358873600L;

	/**
	 * Failures come back as CustomApiResult codes: 001 for a missing org or material, 002 for org
	 * 0, 003 for a blank material number, and 004 for any exception thrown later, such as a
	 * non-numeric org or a non-numeric basedata dimension value.
	 */
	@ApiPostMapping(value = "getGlobalInventory", desc = "全局库存查询（含在途库存）")
	public CustomApiResult<String> getGlobalInventory(
			@ApiParam(value = "查询条件，必填：org（组织ID）、material（物料编码），可选：onlyAvailable（true=只查可用库存）、warehouse 等维度字段", required = true) Map<String, Object> dimMap) {

		// Only presence is checked here; the values are parsed inside the try block so that a
		// malformed value ends as failure 004.
		if (dimMap == null || dimMap.get("org") == null || dimMap.get("material") == null) {
			return CustomApiResult.fail("001", ResManager.loadKDString("参数org和material不能为空。",
					"InvGlobalInventoryApiService_0", "scmc-im-webapi", new Object[0]));
		}

		try {

			// toString followed by Long.valueOf accepts a number or a numeric string; a value such
			// as "abc" throws NumberFormatException, which the catch below turns into failure 004.
			Long orgId = Long.valueOf(dimMap.get("org").toString());
			if (orgId.longValue() == 0L) {
				return CustomApiResult.fail("002", ResManager.loadKDString("参数org不能为0。",
						"InvGlobalInventoryApiService_1", "scmc-im-webapi", new Object[0]));
			}

			// 1、解析 onlyAvailable 开关
			boolean onlyAvailable = dimMap.get("onlyAvailable") != null
					&& Boolean.parseBoolean(dimMap.get("onlyAvailable").toString());

			// 2、解析 material（接受编码）
			String materialNumber = dimMap.get("material").toString();
			// A value whose text is empty or only whitespace is rejected; the null case was
			// already handled above.
			if (StringUtils.isBlank(materialNumber)) {
				return CustomApiResult.fail("003", ResManager.loadKDString("参数material不能为空。",
						"InvGlobalInventoryApiService_2", "scmc-im-webapi", new Object[0]));
			}
			// The material is looked up by number among the materials the organization may use; an
			// unknown number yields success with an empty JSON array, not a failure.
			Long materialId = resolveMaterialId(orgId, materialNumber);
			if (materialId == null) {
				// 物料不存在，直接返回空结果
				return CustomApiResult.success(SerializationUtils.toJsonString(new ArrayList<>(0)));
			}

			// 3、构建汇总维度列表（基准字段）
			List<String> sumDimList = buildSumDimList();

			// 4、查询实际库存数据（按状态分组）
			MainEntityType balEntityType = MetadataServiceHelper.getDataEntityType("im_inv_realbalance");
			// 构建查询条件
			QFilter dimFilter = buildDimFilter(dimMap, balEntityType);

			// Rows with baseqty of 0 or below are excluded by the query itself, so a zero balance
			// never creates a group.
			QFilter balFilter = new QFilter("org", "=", orgId).and("material", "=", materialId).and("baseqty", ">",
					BigDecimal.ZERO);
			if (onlyAvailable) {
				// 只查可用状态
				balFilter = balFilter.and("invstatus", "=", INV_STATUS_AVB);
			}
			
			// Every other non-blank key that names a balance field, for example ownertype, owner
			// or warehouse, narrows the balance query through buildDimFilter.
			if (dimFilter != null) {
				balFilter = balFilter.and(dimFilter);
			}

			Map<String, Map<String, Object>> inventoryData = queryBalanceData(balEntityType, sumDimList, balFilter);
			// The list holds the same map objects as inventoryData, so the purchase and WIP
			// quantities merged into those maps later also appear in the response.
			List<Map<String, Object>> dataList = new ArrayList<>(inventoryData.values());

			// 5、如果开关为false：补充三方库存数据
			if (!onlyAvailable) {
				List<String> pmSumDimList = buildPurSumDimList();
				Map<String, Object> purDimMap = buildPurDimMap(dimMap, orgId, materialId);
				// Purchase entries are filtered only by receiving org, material and, if given,
				// warehouse; other request dimensions do not reach this query.
				Map<String, Map<String, Object>> purDataMap = queryPurTransitData(pmSumDimList, purDimMap);
				
				// 委外在制：仅当 ownerType 未指定或值为 bos_org 时查询
				String ownerType = dimMap.get("ownertype") != null ? dimMap.get("ownertype").toString() : null;
				Map<String, Map<String, Object>> wipDataMap;
				if (ownerType == null || "bos_org".equals(ownerType)) {
					List<String> wipSumDimList = buildWipSumDimList();
					Map<String, Object> wipDimMap = buildWipDimMap(dimMap, orgId, materialId);
					// 将 owner 映射到委外在制的 inwarconsigner 维度（货主维度，仅内部组织委外适用）
					if ("bos_org".equals(ownerType) && dimMap.get("owner") != null) {
						// owner is passed on as a string; applyBillDimFilter converts it with
						// Long.valueOf when inwarconsigner is a basedata field, so a non-numeric
						// owner would then end in failure 004.
						wipDimMap.put("inwarconsigner", dimMap.get("owner").toString());
					}
					wipDataMap = queryWipTransitData(wipSumDimList, wipDimMap);
				} else {
					// Any other ownertype skips the WIP query and leaves an empty map, so nothing
					// is merged or appended from it.
					wipDataMap = new HashMap<>(0);
				}

				// 补充三方库存数据到inventoryData中
				// The balance fields are listed in the order of the purchase and WIP dimensions they stand for.
				mergeBillDataInto(inventoryData, purDataMap,
						Arrays.asList("org", "material", "auxpty", "warehouse", "baseunit", "ownertype", "owner"), "purqty", "purbaseqty");
				// Runs after the purchase merge, so one balance map can receive both purqty and
				// wipqty; the six fields line up position by position with buildWipSumDimList.
				mergeBillDataInto(inventoryData, wipDataMap,
						Arrays.asList("org", "material", "auxpty", "warehouse", "baseunit", "owner"), "wipqty", "wipbaseqty");

				// Only bill groups left unmatched by mergeBillDataInto remain in these maps, so
				// each bill total is reported once, either inside a balance item or as an item of
				// its own.
				dataList.addAll(purDataMap.values());
				dataList.addAll(wipDataMap.values());
			}

			// 6、解析 ownertype/owner、keepertype/keeper 对应字段的编码、名称信息
			resolveOwnerKeeperInfo(dataList);

			// 7、解析 auxpty 辅助属性的文本信息
			resolveAuxptyText(dataList);

			// The enrichment steps above write number, name and text keys into the same maps
			// before they are serialized here.
			return CustomApiResult.success(SerializationUtils.toJsonString(dataList));
		} catch (Exception e) {
			// The full stack trace goes to the log while the caller only receives the exception
			// message.
			logger.error("getGlobalInventory 查询异常: " + e.getMessage(), e);
			return CustomApiResult.fail("004", e.getMessage());

		}
	}

	/**
	 * 通过物料编码解析物料id
	 */
	private Long resolveMaterialId(Long orgId, String materialNumber) {
		// The basedata filter limits candidates to materials the organization may use, and the
		// number condition narrows them further.
		QFilter filter = BaseDataServiceHelper.getBaseDataFilter("bd_material", orgId)
				.and(new QFilter("number", "=", materialNumber));
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_material", "id",
				filter.toArray(), null)) {
			// No match returns null, which the caller turns into an empty successful result.
			if (!dataSet.hasNext()) {
				return null;
			}
			// If several rows match, only the first one returned is used.
			return dataSet.next().getLong("id");
		}
	}

	/**
	 * 查询实际库存数据（按状态分组）
	 */
	private Map<String, Map<String, Object>> queryBalanceData(MainEntityType entityType, List<String> sumDimList,
			QFilter balFilter) {
		// The selection starts with the six quantity fields and adds each dimension present on
		// im_inv_realbalance, plus name and number for basedata fields.
		String selFields = getBalSelFields(entityType, sumDimList);
		// invstatus must be selected for the status switch below; with the current dimension list
		// it is already included, so nothing is appended.
		if (!sumDimList.contains("invstatus")) {
			selFields += ",invstatus";
		}
		Map<String, Map<String, Object>> balDataMaps = new HashMap<>(16);
		try (DataSet balData = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_inv_realbalance",
				selFields, balFilter.toArray(), null)) {
			for (Row row : balData) {
				Long invStatus = row.getLong("invstatus");
				// Because invstatus is part of the key, each status forms its own group, and rows
				// that differ in any dimension, even modifytime, stay apart.
				String groupKey = getBalGroupKey(row, sumDimList);
				// The first row of a group supplies its dimension values; later rows with the same
				// key only add quantities.
				Map<String, Object> balDataMap = balDataMaps.computeIfAbsent(groupKey,
						k -> getBalDataMap(entityType, row, sumDimList));

				// Available stock is reported net of locks. Example: qty 10 with lockqty 3 adds 7
				// to qty and 3 to lockqty, so qty plus lockqty gives back the 10 on hand.
				if (invStatus == INV_STATUS_AVB) {
					accumulate(balDataMap, "qty", row.getBigDecimal("qty").subtract(row.getBigDecimal("lockqty")));
					accumulate(balDataMap, "baseqty", row.getBigDecimal("baseqty").subtract(row.getBigDecimal("lockbaseqty")));
					accumulate(balDataMap, "qty2nd", row.getBigDecimal("qty2nd").subtract(row.getBigDecimal("lockqty2nd")));
					accumulate(balDataMap, "lockqty", row.getBigDecimal("lockqty"));
					accumulate(balDataMap, "lockbaseqty", row.getBigDecimal("lockbaseqty"));
					accumulate(balDataMap, "lockqty2nd", row.getBigDecimal("lockqty2nd"));
				} else if (invStatus == INV_STATUS_FREEZE) {
					// Frozen, reserved and in-transit stock are copied gross into their own
					// fields, so the plain qty fields stay absent from such groups.
					accumulate(balDataMap, "freezeqty", row.getBigDecimal("qty"));
					accumulate(balDataMap, "freezebaseqty", row.getBigDecimal("baseqty"));
					accumulate(balDataMap, "freezeqty2nd", row.getBigDecimal("qty2nd"));
				} else if (invStatus == INV_STATUS_PRE) {
					accumulate(balDataMap, "preqty", row.getBigDecimal("qty"));
					accumulate(balDataMap, "prebaseqty", row.getBigDecimal("baseqty"));
					accumulate(balDataMap, "preqty2nd", row.getBigDecimal("qty2nd"));
				} else if (invStatus == INV_STATUS_TRANSIT) {
					accumulate(balDataMap, "transitqty", row.getBigDecimal("qty"));
					accumulate(balDataMap, "transitbaseqty", row.getBigDecimal("baseqty"));
					accumulate(balDataMap, "transitqty2nd", row.getBigDecimal("qty2nd"));
				}
			}
		}
		return balDataMaps;
	}

	/**
	 * 查询采购在途数据：已审核、未关闭、未终止，交货日期在近30天至未来15天内的采购订单分录
	 */
	private Map<String, Map<String, Object>> queryPurTransitData(List<String> sumDimList,
			Map<String, Object> dimFilter) {
		// Each selected row is one order entry, with header and entry columns chosen by
		// getBillSelFields.
		String formId = "pm_purorderbill";
		String entryKey = "billentry";
		MainEntityType entityType = MetadataServiceHelper.getDataEntityType(formId);
		EntryProp entryProp = (EntryProp) entityType.findProperty(entryKey);
		EntryType entryType = (EntryType) entryProp.getItemType();
		// These four quantities are always selected because the pending amount is derived from
		// them.
		String qtyKeys = "billentry.qty,billentry.receiveqty,billentry.baseqty,billentry.receivebaseqty";
		String selFields = getBillSelFields(entityType, sumDimList, entryType, qtyKeys);

		Date date = DateUtils.getDayStartTime(new Date());
		// Only audited, open orders with open, unterminated entries count; the delivery date must
		// be after reduceNDay(date, 30) and at most addDay(date, 15), both based on the start of
		// today.
		QFilter filter = new QFilter("billstatus", "=", "C").and("closestatus", "=", "A")
				.and("billentry.rowclosestatus", "=", "A").and("billentry.rowterminatestatus", "=", "A")
				.and("billentry.deliverdate", ">", DateUtils.reduceNDay(date, 30))
				.and("billentry.deliverdate", "<=", DateUtils.addDay(date, 15));
		// Request dimensions are matched against entry fields first and header fields second.
		filter = applyBillDimFilter(dimFilter, entityType, entryType, filter);

		Map<String, Map<String, Object>> resultMap = new HashMap<>(16);
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), formId, selFields,
				filter.toArray(), null)) {
			for (Row row : dataSet) {
				// Keys follow the purchase dimension order, which mergeBillDataInto compares
				// against balance fields in the same order.
				String groupKey = getBillGroupKey(row, entityType, sumDimList, entryType);
				Map<String, Object> dataMap = resultMap.computeIfAbsent(groupKey,
						k -> getBillDataMap(row, entityType, sumDimList, entryType));
				// Adding to the stored value lets entries with the same key sum up. Example: an
				// entry with 100 ordered and 40 received gives purqty 60, and a second with 30
				// ordered and 5 received raises it to 85.
				BigDecimal existQty = (BigDecimal) dataMap.getOrDefault("purqty", BigDecimal.ZERO);
				BigDecimal existBaseQty = (BigDecimal) dataMap.getOrDefault("purbaseqty", BigDecimal.ZERO);
				// 待收数量 = 订单数量 - 已收货数量
				dataMap.put("purqty", row.getBigDecimal("billentry.qty")
						.subtract(row.getBigDecimal("billentry.receiveqty")).add(existQty));
				dataMap.put("purbaseqty", row.getBigDecimal("billentry.baseqty")
						.subtract(row.getBigDecimal("billentry.receivebaseqty")).add(existBaseQty));
			}
		}
		return resultMap;
	}

	/**
	 * 查询在制在途数据：业务状态非C，计划完工时间在近30天至未来15天内的订单分录
	 */
	private Map<String, Map<String, Object>> queryWipTransitData(List<String> sumDimList,
			Map<String, Object> dimFilter) {
		// Manufacturing order entries are read the same way as purchase entries, only with another
		// form, entry and set of quantity keys.
		String formId = "pom_mftorder";
		String entryKey = "treeentryentity";
		MainEntityType entityType = MetadataServiceHelper.getDataEntityType(formId);
		EntryProp entryProp = (EntryProp) entityType.findProperty(entryKey);
		EntryType entryType = (EntryType) entryProp.getItemType();
		String qtyKeys = "treeentryentity.qty,treeentryentity.qualifiedqty,treeentryentity.unqualifiedqty,treeentryentity.scrapqty,treeentryentity.baseqty,treeentryentity.quainwaqty,treeentryentity.unquainwaqty,treeentryentity.scrinwaqty";
		String selFields = getBillSelFields(entityType, sumDimList, entryType, qtyKeys);

		Date date = DateUtils.getDayStartTime(new Date());
		// Entries whose bizstatus is C are left out; the plan end time window is the same as the
		// purchase delivery window.
		QFilter filter = new QFilter("treeentryentity.bizstatus", "!=", "C")
				.and("treeentryentity.planendtime", ">", DateUtils.reduceNDay(date, 30))
				.and("treeentryentity.planendtime", "<=", DateUtils.addDay(date, 15));
		filter = applyBillDimFilter(dimFilter, entityType, entryType, filter);

		Map<String, Map<String, Object>> resultMap = new HashMap<>(16);
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), formId, selFields,
				filter.toArray(), null)) {
			for (Row row : dataSet) {
				String groupKey = getBillGroupKey(row, entityType, sumDimList, entryType);
				Map<String, Object> dataMap = resultMap.computeIfAbsent(groupKey,
						k -> getBillDataMap(row, entityType, sumDimList, entryType));
				// Example: qty 50 with 20 qualified, 5 unqualified and 2 scrapped leaves wipqty
				// 23, and a second entry with the same key adds its own remainder to that 23.
				BigDecimal existQty = (BigDecimal) dataMap.getOrDefault("wipqty", BigDecimal.ZERO);
				BigDecimal existBaseQty = (BigDecimal) dataMap.getOrDefault("wipbaseqty", BigDecimal.ZERO);
				// 在制数量 = 数量 - 合格数量 - 不合格数量 - 报废数量
				dataMap.put("wipqty", row.getBigDecimal("treeentryentity.qty")
						.subtract(row.getBigDecimal("treeentryentity.qualifiedqty"))
						.subtract(row.getBigDecimal("treeentryentity.unqualifiedqty"))
						.subtract(row.getBigDecimal("treeentryentity.scrapqty")).add(existQty));
				// 在制基本数量 = 基本数量 - 合格入库基本数量 - 不合格入库基本数量 - 报废入库基本数量
				dataMap.put("wipbaseqty", row.getBigDecimal("treeentryentity.baseqty")
						.subtract(row.getBigDecimal("treeentryentity.quainwaqty"))
						.subtract(row.getBigDecimal("treeentryentity.unquainwaqty"))
						.subtract(row.getBigDecimal("treeentryentity.scrinwaqty")).add(existBaseQty));
			}
		}
		return resultMap;
	}

	/**
	 * 将分组 key 相同的单据数量合并到库存数据中，已合并的单据数据从单据结果中移除
	 */
	private void mergeBillDataInto(Map<String, Map<String, Object>> inventoryData,
			Map<String, Map<String, Object>> billDataMap, List<String> balDimList, String qtyField, String baseQtyField) {
		for (Map.Entry<String, Map<String, Object>> e : inventoryData.entrySet()) {
			// The bill groups are keyed by the bill's own dimensions, so the inventory row is keyed
			// the same way, by the balance fields that stand for them.
			StringBuilder sb = new StringBuilder();
			// Position matters: the n-th balance field is compared with the n-th bill dimension,
			// so both lists must keep the same length and order.
			for (String dim : balDimList) {
				// An absent value, in the map or in the bill row, appends the text null, so two
				// missing values still produce equal keys.
				sb.append(e.getValue().get(dim)).append("_");
			}
			String groupKey = sb.toString();
			Map<String, Object> billData = billDataMap.get(groupKey);
			if (billData != null) {
				// The value is put, not added, because the bill maps already hold the per-key
				// totals. Only the first inventory row with the bill's dimension values gets them.
				e.getValue().put(qtyField, billData.get(qtyField));
				e.getValue().put(baseQtyField, billData.get(baseQtyField));
				// Removing the group keeps the caller from appending it again as a separate item,
				// and keeps a later balance group with the same values from receiving it a second
				// time.
				billDataMap.remove(groupKey);
			}
		}
	}

	/**
	 * A missing key starts from zero, so the first call for a key simply stores delta.
	 */
	private void accumulate(Map<String, Object> map, String key, BigDecimal delta) {
		BigDecimal existing = (BigDecimal) map.getOrDefault(key, BigDecimal.ZERO);
		map.put(key, existing.add(delta));
	}

	// ===================== 维度列表构建 =====================

	private List<String> buildSumDimList() {
		// Balance rows are grouped by all twenty-two fields; a field that im_inv_realbalance lacks
		// is skipped by getBalSelFields and getBalDataMap.
		List<String> list = new ArrayList<String>(22);
		list.add("ownertype");
		list.add("keepertype");
		list.add("auxpty");
		list.add("lotnum");
		list.add("producedate");
		list.add("expirydate");
		list.add("modifytime");
		list.add("org");
		list.add("warehouse");
		list.add("location");
		list.add("invstatus");
		list.add("invtype");
		list.add("project");
		list.add("owner");
		list.add("keeper");
		list.add("material");
		list.add("baseunit");
		list.add("unit");
		list.add("unit2nd");
		list.add("configuredcode");
		list.add("tracknumber");
		list.add("wbs");
		return list;
	}

	// ===================== 三方库存维度列表构建 =====================

	private List<String> buildPurSumDimList() {
		// The order must line up with the balance field list passed for purchases in
		// getGlobalInventory, where entryrecorg stands for org and materialmasterid for material.
		List<String> list = new ArrayList<String>(7);
		list.add("entryrecorg");
		list.add("materialmasterid");
		list.add("auxpty");
		list.add("warehouse");
		list.add("baseunit");
		list.add("ownertype");
		list.add("owner");
		return list;
	}

	/**
	 * The same rule holds for manufacturing orders: inwardept lines up with org, materielmasterid
	 * with material, auxproperty with auxpty and inwarconsigner with owner.
	 */
	private List<String> buildWipSumDimList() {
		List<String> list = new ArrayList<String>(6);
		list.add("inwardept");
		list.add("materielmasterid");
		list.add("auxproperty");
		list.add("warehouse");
		list.add("baseunit");
		list.add("inwarconsigner");
		return list;
	}

	// 采购在途使用的查询维度（从用户输入中提取）
	private Map<String, Object> buildPurDimMap(Map<String, Object> dimMap, Long orgId, Long materialId) {
		// Values are stored as strings; applyBillDimFilter converts them to Long where the
		// matching field is basedata.
		Map<String, Object> purMap = new HashMap<>(8);
		purMap.put("entryrecorg", orgId.toString());
		purMap.put("materialmasterid", materialId.toString());
		if (dimMap.get("warehouse") != null) {
			purMap.put("warehouse", dimMap.get("warehouse").toString());
		}
		return purMap;
	}

	// 委外在制使用的查询维度（从用户输入中提取）
	private Map<String, Object> buildWipDimMap(Map<String, Object> dimMap, Long orgId, Long materialId) {
		// The request warehouse is not copied here; only owner may be added later by the caller.
		Map<String, Object> wipMap = new HashMap<>(8);
		wipMap.put("inwardept", orgId.toString());
		wipMap.put("materielmasterid", materialId.toString());
		return wipMap;
	}

	// ===================== 动态查询条件构建 =====================

	private QFilter buildDimFilter(Map<String, Object> dimMap, MainEntityType entityType) {
		// Returns null when no extra key applies, which the caller treats as no extra condition.
		QFilter dimFilter = null;
		for (Map.Entry<String, Object> entry : dimMap.entrySet()) {
			String key = entry.getKey();
			// These three keys are handled explicitly in getGlobalInventory, so they are kept out
			// of the generic filter.
			if ("org".equals(key) || "material".equals(key) || "onlyAvailable".equals(key)) {
				continue;
			}
			String value = entry.getValue() == null ? "" : entry.getValue().toString();
			// Null and blank values are ignored rather than matched against empty fields.
			if (StringUtils.isBlank(value)) {
				continue;
			}
			IDataEntityProperty prop = entityType.findProperty(key);
			// Keys that are not fields of im_inv_realbalance are dropped without error.
			if (prop == null) {
				continue;
			}
			// Basedata fields compare by id, so the value must be numeric: "12" becomes 12L, while
			// "W01" throws and ends in failure 004.
			QFilter f = prop instanceof BasedataProp ? new QFilter(key, "=", Long.valueOf(value))
					: new QFilter(key, "=", value);
			dimFilter = dimFilter == null ? f : dimFilter.and(f);
		}
		return dimFilter;
	}

	/**
	 * The six stock quantity fields are always selected because queryBalanceData reads them for
	 * every status.
	 */
	private String getBalSelFields(MainEntityType entityType, List<String> sumDimList) {
		StringBuilder sb = new StringBuilder("qty,baseqty,qty2nd,lockqty,lockbaseqty,lockqty2nd");

		for (String dim : sumDimList) {
			IDataEntityProperty prop = entityType.findProperty(dim);
			if (prop == null) {
				continue;
			}
			// Flex fields are tested before basedata fields, so they get only their id column.
			if (prop instanceof FlexProp) {
				sb.append(",").append(dim);
			} else if (prop instanceof BasedataProp) {
				sb.append(",").append(dim).append(",").append(dim).append(".name").append(",").append(dim)
						.append(".number");
			} else {
				sb.append(",").append(dim);
			}
		}
		return sb.toString();
	}

	/**
	 * 构建查询字段列表
	 * 
	 * <pre>
	 * 单据明细有该字段时取明细字段，否则单据抬头有该字段时取抬头字段，都没有则不查询该字段
	 * 如果字段是基础资料类型，则额外查询该字段的名称、编号字段
	 * </pre>
	 */
	private String getBillSelFields(MainEntityType entityType, List<String> sumDimList, EntryType entryType,
			String qtyKeys) {
		// The quantity keys come first and already carry the entry prefix.
		StringBuilder sb = new StringBuilder(qtyKeys);

		String entry = entryType.getName();
		for (String sumDim : sumDimList) {
			// 单据明细上是否有相同字段，如果有则查单据明细字段
			IDataEntityProperty eProp = entryType.findProperty(sumDim);
			// An entry field wins over a header field of the same name, and the chosen column name
			// must match the one read by getBillGroupKey and getBillDataMap.
			if (eProp != null) {
				if (eProp instanceof FlexProp) {
					sb.append(",").append(entry).append(".").append(sumDim);
				} else if (eProp instanceof BasedataProp) {
					sb.append(",").append(entry).append(".").append(sumDim);
					// 额外追加名称、编号字段
					sb.append(",").append(entry).append(".").append(sumDim).append(".name");
					sb.append(",").append(entry).append(".").append(sumDim).append(".number");
				} else {
					sb.append(",").append(entry).append(".").append(sumDim);
				}
				continue;
			}

			// 单据抬头上是否有相同字段，如果有则查单据抬头字段
			IDataEntityProperty prop = entityType.findProperty(sumDim);
			// instanceof is false for null, so only the last branch needs an explicit null check.
			if (prop instanceof FlexProp) {
				sb.append(",").append(sumDim);
			} else if (prop instanceof BasedataProp) {
				sb.append(",").append(sumDim);
				// 额外追加名称、编号字段
				sb.append(",").append(sumDim).append(".name");
				sb.append(",").append(sumDim).append(".number");
			} else if (prop != null) {
				sb.append(",").append(sumDim);
			}

		}
		return sb.toString();
	}

	// ===================== Map 分组 Key 构建 =====================

	private String getBalGroupKey(Row row, List<String> sumDimList) {
		// Each value is followed by an underscore, and a null value becomes the text null; for
		// example values A, null and 7 yield A_null_7_.
		StringBuilder sb = new StringBuilder();
		for (String dim : sumDimList) {
			sb.append(row.getString(dim)).append("_");
		}
		return sb.toString();
	}

	private String getBillGroupKey(Row row, MainEntityType entityType, List<String> sumDimList,
			EntryType entryType) {
		StringBuilder sb = new StringBuilder();
		String entryName = entryType.getName();
		// 按单据查询字段取值
		for (String dim : sumDimList) {
			// The lookup order matches getBillSelFields, so the key reads the same column that was
			// selected.
			if (entryType.findProperty(dim) != null) {
				sb.append(row.getString(entryName + "." + dim)).append("_");
			} else {
				sb.append(row.getString(dim)).append("_");
			}
		}
		return sb.toString();

	}

	// ===================== 结果 Map 构建 =====================

	private Map<String, Object> getBalDataMap(MainEntityType entityType, Row row, List<String> sumDimList) {
		// Only dimension values and basedata name and number go in; quantity keys are added later
		// by accumulate.
		Map<String, Object> map = new HashMap<>(16);
		for (String dim : sumDimList) {
			IDataEntityProperty prop = entityType.findProperty(dim);
			if (prop == null) {
				continue;
			}
			map.put(dim, row.getString(dim));
			// Name and number are read only for basedata fields that are not flex fields,
			// mirroring what getBalSelFields selected.
			if (!(prop instanceof FlexProp) && prop instanceof BasedataProp) {
				map.put(dim + ".name", row.get(dim + ".name"));
				map.put(dim + ".number", row.get(dim + ".number"));
			}
		}
		return map;
	}

	private Map<String, Object> getBillDataMap(Row row, MainEntityType entityType, List<String> sumDimList,
			EntryType entryType) {
		Map<String, Object> map = new HashMap<>(16);
		String entryName = entryType.getName();
		for (String dim : sumDimList) {
			IDataEntityProperty eProp = entryType.findProperty(dim);
			// An entry field is read under the entry prefix but stored under its plain dimension
			// name, so bill items share key names with balance items only where the dimension
			// names coincide.
			if (eProp != null) {
				map.put(dim, row.getString(entryName + "." + dim));
				if (!(eProp instanceof FlexProp) && eProp instanceof BasedataProp) {
					map.put(dim + ".name", row.get(entryName + "." + dim + ".name"));
					map.put(dim + ".number", row.get(entryName + "." + dim + ".number"));
				}
				continue;
			}

			IDataEntityProperty prop = entityType.findProperty(dim);
			if (prop != null) {
				map.put(dim, row.getString(dim));
				if (!(prop instanceof FlexProp) && prop instanceof BasedataProp) {
					map.put(dim + ".name", row.get(dim + ".name"));
					map.put(dim + ".number", row.get(dim + ".number"));
				}
			}

		}
		return map;
	}

	/**
	 * 构建维度查询条件
	 * 
	 * <pre>
	 * 如果单据明细和单据抬头都没有此字段，则不加条件
	 * 如果字段是基础资料类型，则比较值为 Long.valueOf(value)
	 * </pre>
	 */
	private QFilter applyBillDimFilter(Map<String, Object> dimMap, MainEntityType entityType, EntryType entryType,
			QFilter filter) {
		// Each dimMap key becomes one equality condition added to the fixed bill filter; keys
		// found on neither the entry nor the header are skipped.
		for (Map.Entry<String, Object> entry : dimMap.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue() == null ? "" : entry.getValue().toString();

			if (StringUtils.isBlank(value)) {
				continue;
			}

			// 单据明细上是否有相同字段，如果有则查单据明细字段
			IDataEntityProperty eProp = entryType.findProperty(key);
			if (eProp != null) {
				String eKey = entryType.getName() + "." + key;
				// Basedata fields need a numeric value; a non-numeric one throws
				// NumberFormatException, which reaches the catch in getGlobalInventory.
				filter = (eProp instanceof BasedataProp) ? filter.and(eKey, "=", Long.valueOf(value))
						: filter.and(eKey, "=", value);
				continue;
			}

			// 单据抬头上是否有相同字段，如果有则查单据抬头字段
			IDataEntityProperty prop = entityType.findProperty(key);
			if (prop != null) {
				filter = (prop instanceof BasedataProp) ? filter.and(key, "=", Long.valueOf(value))
						: filter.and(key, "=", value);
			}

		}
		return filter;
	}

	/**
	 * 批量解析 ownertype/owner、keepertype/keeper 对应的编码、名称信息。
	 *
	 * <pre>
	 * 以 ownertype / keepertype 字段值作为来源表，附加生成：
	 *   owner.number  -> 货主编码
	 *   owner.name    -> 货主名称
	 *   keeper.number -> 保管者编码
	 *   keeper.name   -> 保管者名称
	 * </pre>
	 */
	private void resolveOwnerKeeperInfo(List<Map<String, Object>> dataList) {
		// An empty list has nothing to look up.
		if (dataList == null || dataList.isEmpty()) {
			return;
		}

		// 按 ownertype/owner、keepertype/keeper 维度收集待查询 id，批量查询各 formId
		Map<String, Set<Long>> ownerIdsByType = new HashMap<>(4);
		Map<String, Set<Long>> keeperIdsByType = new HashMap<>(4);
		for (Map<String, Object> item : dataList) {
			// The type value is used as the form id to query, so each owner id is filed under its
			// item's ownertype and each keeper id under its keepertype; WIP items carry neither
			// type key and add nothing.
			collectIdsByType(item, "ownertype", "owner", ownerIdsByType);
			collectIdsByType(item, "keepertype", "keeper", keeperIdsByType);
		}

		// 批量查询货主/保管者信息并缓存：Map<formId, Map<id, [number, name]>>
		Map<String, Map<Long, String[]>> ownerCache = batchQueryBaseDataInfo(ownerIdsByType);
		Map<String, Map<Long, String[]>> keeperCache = batchQueryBaseDataInfo(keeperIdsByType);

		// 数据回填：分别处理货主和保管者，把结果附加到每条数据项中
		for (Map<String, Object> item : dataList) {
			// Filling happens after both batch queries, so each form is queried once per role,
			// however many items refer to it.
			fillOwnerKeeperInfo(item, "ownertype", "owner", ownerCache);
			fillOwnerKeeperInfo(item, "keepertype", "keeper", keeperCache);
		}
	}

	/**
	 * 从 item 中收集指定类型的所有id，归入对应 formId 的待查集合。
	 */
	private void collectIdsByType(Map<String, Object> item, String typeKey, String idKey,
			Map<String, Set<Long>> idsByType) {
		// Items lacking either the type or the id contribute nothing.
		Object typeVal = item.get(typeKey);
		Object idVal = item.get(idKey);

		if (typeVal == null || idVal == null) {
			return;
		}

		String formId = typeVal.toString();
		if (StringUtils.isBlank(formId)) {
			return;
		}

		try {
			Long id = Long.valueOf(idVal.toString());
			// The set removes duplicates, so two items with owner 5 add a single id.
			idsByType.computeIfAbsent(formId, k -> new HashSet<>()).add(id);
		} catch (NumberFormatException e) {
			// 不合法 id 跳过
		}
	}

	/**
	 * 按 formId 分批查询基础资料，批量缓存 id -> [number, name]。
	 */
	private Map<String, Map<Long, String[]>> batchQueryBaseDataInfo(Map<String, Set<Long>> idsByType) {
		// One query per form id selects id, number and name for all collected ids through an in
		// filter.
		Map<String, Map<Long, String[]>> cache = new HashMap<>(idsByType.size());
		for (Map.Entry<String, Set<Long>> entry : idsByType.entrySet()) {
			String formId = entry.getKey();
			Set<Long> ids = entry.getValue();
			if (ids.isEmpty()) {
				continue;
			}
			Map<Long, String[]> infoMap = new HashMap<>(ids.size());

			QFilter filter = new QFilter("id", "in", ids.toArray());
			try {
				// 查询指定实体的 id、编码、名称字段数据集
				try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), formId, "id,number,name",
						filter.toArray(), null)) {
					// 填充缓存 Map：key=主键id，value=[number, name]
					for (Row row : ds) {
						Long id = row.getLong("id");
						String number = row.getString("number");
						String name = row.getString("name");
						infoMap.put(id, new String[] { number, name });
					}
				}
			} catch (Exception e) {
				// 容错处理：实体不存在或字段缺失时记录警告，不中断整体流程
				logger.warn("resolveOwnerKeeperInfo 查询 " + formId + " 出错: " + e.getMessage());
			}
			// The map is stored even when the query failed or found nothing, so the fill step sees
			// an empty map and leaves the items unchanged.
			cache.put(formId, infoMap);
		}
		return cache;
	}

	/**
	 * 从缓存中读取货主/保管者信息，回填到 item 中。
	 */
	private void fillOwnerKeeperInfo(Map<String, Object> item, String typeKey, String idKey,
			Map<String, Map<Long, String[]>> cache) {
		Object typeVal = item.get(typeKey);
		Object idVal = item.get(idKey);

		if (typeVal == null || idVal == null) {
			return;
		}

		String formId = typeVal.toString();
		Map<Long, String[]> infoMap = cache.get(formId);

		// A type with no cache entry had no ids collected for it.
		if (infoMap == null) {
			return;
		}

		try {
			Long id = Long.valueOf(idVal.toString());
			String[] info = infoMap.get(id);
			if (info != null) {
				// Found values overwrite any number or name for this key that the row builders
				// already placed from selected basedata fields.
				item.put(idKey + ".number", info[0]);
				item.put(idKey + ".name", info[1]);
			}
		} catch (NumberFormatException e) {
			// 不合法 id 跳过
		}
	}

	/**
	 * 解析 auxpty 辅助属性的文本信息。
	 *
	 * <pre>
	 * 收集数据项中所有的 auxpty（辅助属性id），调用 VDBVectorStoreHelper.getAuxptyTextBatch
	 * 批量获取对应的文本描述，回填到 auxpty.text 字段；没有辅助属性时不做处理。
	 * </pre>
	 */
	private void resolveAuxptyText(List<Map<String, Object>> dataList) {
		// Runs over balance and bill items alike, but only items with an auxpty key get text; WIP
		// items carry auxproperty instead.
		if (dataList == null || dataList.isEmpty()) {
			return;
		}

		// 1. 收集所有 auxpty（辅助属性id）
		Set<Long> auxptyIds = new LinkedHashSet<>();
		for (Map<String, Object> item : dataList) {
			Object val = item.get("auxpty");
			if (val == null) {
				continue;
			}
			try {
				Long id = Long.valueOf(val.toString());
				// Zero and negative ids are not collected for the lookup.
				if (id > 0) {
					auxptyIds.add(id);
				}
			} catch (NumberFormatException e) {
				// 不合法 id 跳过
			}
		}

		// An empty set skips the helper call entirely.
		if (auxptyIds.isEmpty()) {
			return;
		}

		// 2. 批量获取辅助属性文本描述
		Map<Long, String> auxptyTextMap = VDBVectorStoreHelper.getAuxptyTextBatch(auxptyIds);

		// 3. 回填到数据项中
		for (Map<String, Object> item : dataList) {
			Object val = item.get("auxpty");
			if (val == null) {
				continue;
			}
			try {
				Long id = Long.valueOf(val.toString());
				String text = auxptyTextMap.get(id);
				// Ids that the helper did not return leave the item without auxpty.text.
				if (text != null) {
					item.put("auxpty.text", text);
				}
			} catch (NumberFormatException e) {
				// 不合法 id 跳过
			}
		}
	}

}
