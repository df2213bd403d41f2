/*
 * Serves eight POST query endpoints that supply pick-lists and a bill list for sales outbound
 * bills: warehouses, locations, customers, material inventory info, track numbers, projects, WBS,
 * and the bills themselves with their entry lines. Every endpoint follows the same path: validate
 * and parse the DTO, normalise paging, assemble QFilter conditions, count matching rows with ORM,
 * then read one ordered page into result items. Bad input gives a PARAM_ERROR result, and any
 * other exception is logged and returned as SYSTEM_ERROR, so callers never see a thrown exception.
 * The bill query makes a second batched read to attach entry lines, and the material query builds
 * its filters through buildMaterialFilters and buildFakeEntryByOrg. Calls share no mutable state,
 * only static constants and the logger.
 */
package kd.scmc.im.webapi;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.im.business.helper.BizTypeHelper;
import kd.scmc.im.business.helper.WarehouseHelper;
import kd.scmc.im.business.helper.datactrl.DataCtrlSchemeResultHandle;
import kd.scmc.im.business.helper.datactrl.InvBizDataCtrlHelper;
import kd.scmc.im.business.helper.datactrl.WarehouseIsolateResultHandle;
import kd.scmc.im.business.helper.linetype.BillTypeMaterialHelper;
import kd.scmc.im.webapi.model.SaleOutBillCustomerPageResult;
import kd.scmc.im.webapi.model.SaleOutBillCustomerQueryDTO;
import kd.scmc.im.webapi.model.SaleOutBillLocationPageResult;
import kd.scmc.im.webapi.model.SaleOutBillLocationQueryDTO;
import kd.scmc.im.webapi.model.SaleOutBillMaterialPageResult;
import kd.scmc.im.webapi.model.SaleOutBillMaterialQueryDTO;
import kd.scmc.im.webapi.model.SaleOutBillPageResult;
import kd.scmc.im.webapi.model.SaleOutBillProjectPageResult;
import kd.scmc.im.webapi.model.SaleOutBillProjectQueryDTO;
import kd.scmc.im.webapi.model.SaleOutBillQueryDTO;
import kd.scmc.im.webapi.model.SaleOutBillTrackNumberPageResult;
import kd.scmc.im.webapi.model.SaleOutBillTrackNumberQueryDTO;
import kd.scmc.im.webapi.model.SaleOutBillWarehousePageResult;
import kd.scmc.im.webapi.model.SaleOutBillWarehouseQueryDTO;
import kd.scmc.im.webapi.model.SaleOutBillWbsPageResult;
import kd.scmc.im.webapi.model.SaleOutBillWbsQueryDTO;

/**
 * 销售出库单 - 基础数据查询接口
 *
 * 本 API 提供销售出库单相关基础数据的查询能力，包含：
 *   1. 销售出库单列表查询（含单据体明细，可按库管组、库管员、客户、仓库、物料、单据编号过滤）
 *   2. 可用仓库列表查询（含数据隔离：仓库库管员权限过滤）
 *   3. 可用仓位列表查询（按仓库ID过滤）
 *   4. 可用客户列表查询（含职能/寄售过滤、组织管控）
 *   5. 可用物料库存信息列表查询（含行类型过滤、物料类型、业务属性、数管策略隔离）
 *   6. 可用跟踪号列表查询（已审核、已启用、可用状态）
 *   7. 可用项目列表查询（含组织管控）
 *   8. 可用 WBS 列表查询（可按项目编码过滤）
 *
 * 出参：包含分页信息（total/pageNo/pageSize/数据列表）
 */
@ApiController(desc = "销售出库单基础数据查询", value = "scmc")
public class SaleOutBillQueryApiService implements Serializable {

    /** 序列化版本号 */
    private static final long serialVersionUID = 1L;

    /** 日志记录器 */
    private static final Log logger = LogFactory.getLog(SaleOutBillQueryApiService.class);

    /** 销售出库单实体 */
    private static final String ENTITY_SALOUTBILL = "im_saloutbill";

    /** 仓库实体 */
    private static final String ENTITY_WAREHOUSE = "bd_warehouse";

    /** 仓位实体 */
    private static final String ENTITY_LOCATION = "bd_location";

    /** 物料库存信息实体 */
    private static final String ENTITY_MATERIAL_INV_INFO = "bd_materialinventoryinfo";

    /** 业务类型实体 */
    private static final String ENTITY_BIZTYPE = "bd_biztype";

    /** 跟踪号实体 */
    private static final String ENTITY_TRACKNUMBER = "bd_tracknumber";

    /** 项目实体 */
    private static final String ENTITY_PROJECT = "bd_project";

    /** WBS 实体 */
    private static final String ENTITY_WBS = "bd_wbs";

    /** 客户实体 */
    private static final String ENTITY_CUSTOMER = "bd_customer";

    /** 业务单据仓库数据隔离组件常量 */
    private static final String WAREHOUSE_FORM_ID = ENTITY_SALOUTBILL;
    /**
     * WAREHOUSE_FORM_ID and this field name are always passed together to getDataByUser, so the
     * visible-warehouse set is computed for the warehouse field of the sales outbound bill form.
     */
    private static final String WAREHOUSE_CTRL_FIELD = "warehouse";

    /** 委托代销业务类型编码 */
    private static final String BIZTYPE_WTDX_230 = "230";
    /**
     * buildCustomerFilters compares both codes with equals against the caller's bizTypeNumber
     * text. A match on either adds the consignment condition, and any other value, including null,
     * adds nothing.
     */
    private static final String BIZTYPE_WTDX_2301 = "2301";

    // =====================================================================
    //  1. 仓库查询
    // =====================================================================

    /**
     * 查询销售出库单可用仓库列表，含数据隔离（仓库库管员权限过滤）
     *
     * 过滤逻辑（按业务组件隔离）：
     *   第一步：计算当前用户可见的仓库ID集合
     *           （使用 InvBizDataCtrlHelper + WarehouseIsolateResultHandle，
     *            formId=im_saloutbill, ctrlField=warehouse）
     *           - 情况A：集合含 -1 → 直接返回空结果
     *           - 情况B：返回 null/空 → 取组织下全部仓库ID，仍为空则返回空结果
     *           - 情况C：返回实体ID集合 → 按 id in (...) 过滤
     *   第二步：附加仓库启用过滤（enable=1）及可选关键字搜索
     *
     * @param dto 查询参数，包含 orgId（必填）
     * @return 仓库分页列表（含id/number/name）
     */
    @ApiPostMapping(
            value = "querySaleOutBillWarehouse",
            desc = "查询销售出库单可用仓库列表，含数据隔离（仓库库管员权限）过滤")
    public CustomApiResult<SaleOutBillWarehousePageResult> querySaleOutBillWarehouse(
            @ApiParam("仓库查询参数") SaleOutBillWarehouseQueryDTO dto) {
        // The whole handler sits inside this try, so failures in the isolation helper,
        // WarehouseHelper or ORM become a logged SYSTEM_ERROR result instead of reaching the API
        // layer.
        try {
            // 1. 参数校验
            if (dto == null || dto.getOrgId() == null || dto.getOrgId().trim().isEmpty()) {
                return CustomApiResult.fail("PARAM_ERROR",
                        ResManager.loadKDString("参数 orgId（主业务组织ID）不能为空。", "SaleOutBillQueryApiService_1", "scmc-im-webapi"));
            }
            long orgIdLong;
            try {
                // The value is trimmed before parsing, so " 1001 " is accepted as 1001. Letters,
                // decimals or a number outside the long range throw NumberFormatException, which
                // becomes the PARAM_ERROR below.
                orgIdLong = Long.parseLong(dto.getOrgId().trim());
            } catch (NumberFormatException e) {
                return CustomApiResult.fail("PARAM_ERROR",
                        ResManager.loadKDString("参数 orgId 格式有误，必须为数字ID。", "SaleOutBillQueryApiService_2", "scmc-im-webapi"));
            }

            // 2. 分页参数校验
            int realPageNo = (dto.getPageNo() == null || dto.getPageNo() < 1) ? 1 : dto.getPageNo();
            // Page number below 1 or null becomes 1. Page size null or below 1 becomes 20,
            // otherwise it is capped at 200: 0 gives 20, 50 stays 50, 500 gives 200.
            int realPageSize = (dto.getPageSize() == null || dto.getPageSize() < 1) ? 20 : Math.min(dto.getPageSize(), 200);

            // 3. 构建数据隔离器（销售出库单仓库维度）
            InvBizDataCtrlHelper helper = InvBizDataCtrlHelper.buildLimitHelper(
                    new DataCtrlSchemeResultHandle[]{new WarehouseIsolateResultHandle()});

            //    getDataByUser：返回当前用户可见的仓库ID集合
            Set<Long> allowedWarehouseIds = helper.getDataByUser(
                    Collections.singletonList(orgIdLong), WAREHOUSE_FORM_ID, WAREHOUSE_CTRL_FIELD);

            // 4. 如果组件返回 [-1]，直接返回空结果
            if (allowedWarehouseIds != null && allowedWarehouseIds.contains(-1L)) {
                // 情况A：返回空结果
                return CustomApiResult.success(SaleOutBillWarehousePageResult.empty(realPageNo, realPageSize));
            }

            // 5. 构建基础查询过滤条件
            //    5a. 仓库ID：按可用仓库ID集合过滤（情况C）
            //       若为 null/空，取组织下全部仓库ID（情况B）
            //    5b. 启用（enable=1）
            //    5c. 关键字搜索（name/number）
            List<QFilter> filters = new ArrayList<>();
            // The isolation set has three outcomes. A set holding -1 has already returned an empty
            // page above. A non-empty set restricts ids directly. Null or empty falls back to all
            // warehouses of the organisation, so an empty isolation result widens the search to
            // the whole organisation rather than hiding everything.
            if (allowedWarehouseIds != null && !allowedWarehouseIds.isEmpty()) {
                // 情况C：按实体ID集合过滤
                filters.add(new QFilter("id", QCP.in, allowedWarehouseIds));
            } else {
                // 情况B：使用工具方法获取全部仓库ID
                Long[] allWarehouseIds = WarehouseHelper.getAllWarehouseIDs(orgIdLong);
                // When WarehouseHelper also yields nothing, the method returns an empty page
                // carrying the normalised paging values and skips both the count and the data
                // query.
                if (allWarehouseIds != null && allWarehouseIds.length > 0) {
                    filters.add(new QFilter("id", QCP.in, allWarehouseIds));
                } else {
                    // 无法获取任何仓库 → 返回空
                    return CustomApiResult.success(SaleOutBillWarehousePageResult.empty(realPageNo, realPageSize));
                }
            }

            // 5b. 启用
            filters.add(new QFilter("enable", QCP.equals, "1"));

            // 5c. 关键字搜索（name 或 number）
            String nameOrNumber = dto.getNameOrNumber();
            if (nameOrNumber != null && !nameOrNumber.trim().isEmpty()) {
                // The keyword is trimmed and wrapped in % on both sides, so "A01" matches any name
                // or number containing A01. Name and number are joined by or inside one filter,
                // which is then ANDed with the id and enable conditions.
                QFilter searchFilter = new QFilter("name", QCP.like, "%" + nameOrNumber.trim() + "%")
                        .or("number", QCP.like, "%" + nameOrNumber.trim() + "%");
                filters.add(searchFilter);
            }

            // One array feeds both count and queryDataSet, so the reported total always matches
            // the set of rows being paged.
            QFilter[] filterArr = filters.toArray(new QFilter[0]);
            String selFields = "id,number,name";

            // 6. count 总行数
            ORM orm = ORM.create();
            // Counting runs first so total covers every match, not only the current page. When it
            // is 0 the data query is skipped and an empty item list is returned.
            int total = orm.count(this.getClass().getName(), ENTITY_WAREHOUSE, filterArr);

            // 7. 分页 DataSet 查询
            List<SaleOutBillWarehousePageResult.Item> dataList = new ArrayList<>();
            if (total > 0) {
                // Offset is zero-based: page 3 with size 20 gives offset 40, which returns rows 41
                // to 60 in number order. A page past the last match returns no items but still
                // reports the full total.
                int offset = (realPageNo - 1) * realPageSize;
                // try-with-resources closes the DataSet even if mapping a row throws. Rows arrive
                // sorted by number, so paging is stable across calls.
                try (DataSet dataSet = orm.queryDataSet(
                        this.getClass().getName(),
                        ENTITY_WAREHOUSE,
                        selFields,
                        filterArr,
                        "number",
                        offset,
                        realPageSize)) {
                    while (dataSet.hasNext()) {
                        Row row = dataSet.next();
                        SaleOutBillWarehousePageResult.Item vo = new SaleOutBillWarehousePageResult.Item();
                        // The id is turned into text with String.valueOf, while number and name
                        // are cast straight to String because they are selected as text fields.
                        vo.setId(String.valueOf(row.get("id")));
                        vo.setNumber((String) row.get("number"));
                        vo.setName((String) row.get("name"));
                        dataList.add(vo);
                    }
                }
            }

            // Total, normalised page number and normalised page size are echoed back with the
            // items, so a caller that sent pageSize 500 sees 200.
            return CustomApiResult.success(new SaleOutBillWarehousePageResult(total, realPageNo, realPageSize, dataList));
        } catch (Exception e) {
            // The stack trace goes only to the log. The client receives the generic localised
            // message under the SYSTEM_ERROR code.
            logger.error("querySaleOutBillWarehouse exception", e);
            return CustomApiResult.fail("SYSTEM_ERROR",
                    ResManager.loadKDString("系统处理异常，请联系管理员。", "SaleOutBillQueryApiService_0", "scmc-im-webapi"));
        }
    }

    // =====================================================================
    //  2. 仓位查询
    // =====================================================================

    /**
     * 查询销售出库单可用仓位列表，按仓库ID过滤
     *
     * 过滤逻辑：
     *   第一步：从 bd_warehouse 获取指定仓库的所有仓位ID
     *   第二步：构建过滤条件查询 bd_location
     *          - id in [仓库下所有仓位ID]
     *          - status = C
     *          - enable = 1
     *   第三步：count 总行数 + DataSet 分页结果（含 id/number/name/status/enable）
     *
     * @param dto 查询参数，包含 warehouseId（必填）
     * @return 仓位列表
     */
    @ApiPostMapping(
            value = "querySaleOutBillLocation",
            desc = "查询销售出库单可用仓位列表，按仓库ID过滤（status=C 且 enable=1）")
    public CustomApiResult<SaleOutBillLocationPageResult> querySaleOutBillLocation(
            @ApiParam("仓位查询参数") SaleOutBillLocationQueryDTO dto) {
        // The flow matches the warehouse query, except that the candidate ids come from the
        // warehouse's own entry rows through getLocationIds rather than from data isolation.
        try {
            // 1. 参数校验
            if (dto == null || dto.getWarehouseId() == null || dto.getWarehouseId().trim().isEmpty()) {
                return CustomApiResult.fail("PARAM_ERROR",
                        ResManager.loadKDString("参数 warehouseId（仓库ID）不能为空。", "SaleOutBillQueryApiService_location_0", "scmc-im-webapi"));
            }
            long warehouseIdLong;
            try {
                // The warehouse id is trimmed and parsed the same way as orgId. Non-numeric text
                // stops here with PARAM_ERROR before any database access.
                warehouseIdLong = Long.parseLong(dto.getWarehouseId().trim());
            } catch (NumberFormatException e) {
                return CustomApiResult.fail("PARAM_ERROR",
                        ResManager.loadKDString("参数 warehouseId 格式有误，必须为数字ID。", "SaleOutBillQueryApiService_location_1", "scmc-im-webapi"));
            }

            // 2. 分页参数校验
            int realPageNo = (dto.getPageNo() == null || dto.getPageNo() < 1) ? 1 : dto.getPageNo();
            int realPageSize = (dto.getPageSize() == null || dto.getPageSize() < 1) ? 20 : Math.min(dto.getPageSize(), 200);

            // 3. 查询 bd_warehouse 仓库下所有仓位ID
            List<Long> locationIds = getLocationIds(warehouseIdLong);
            // getLocationIds gives an empty list when the warehouse does not exist or its entry
            // rows hold no non-zero location ids. The method then answers with an empty page and
            // never queries bd_location.
            if (locationIds.isEmpty()) {
                // 仓库下无仓位
                return CustomApiResult.success(SaleOutBillLocationPageResult.empty(realPageNo, realPageSize));
            }

            // 4. 构建基础查询过滤条件（bd_location 实体）
            //    4a. 仓位 id in 仓库下仓位ID
            //    4b. 已审核（status=C）
            //    4c. 启用（enable=1）
            //    4d. 关键字搜索（name/number）
            QFilter locationFilter = new QFilter("id", QCP.in, locationIds);
            // Each condition is ANDed onto the id filter and the returned filter is kept, so the
            // id restriction, status and enable all apply together in one QFilter.
            locationFilter = locationFilter.and(new QFilter("status", QCP.equals, "C"));
            locationFilter = locationFilter.and(new QFilter("enable", QCP.equals, "1"));

            String nameOrNumber = dto.getNameOrNumber();
            if (nameOrNumber != null && !nameOrNumber.trim().isEmpty()) {
                QFilter searchFilter = new QFilter("name", QCP.like, "%" + nameOrNumber.trim() + "%")
                        .or("number", QCP.like, "%" + nameOrNumber.trim() + "%");
                // The optional keyword is ANDed onto the same combined filter, so it narrows the
                // result and never widens it.
                locationFilter = locationFilter.and(searchFilter);
            }

            // 5. 查询字段：id, number, name, status, enable
            String selFields = "id,number,name,status,enable";
            // toArray turns the combined QFilter into the array form that ORM count and
            // queryDataSet accept. The same array drives both calls.
            QFilter[] locationFilterArr = locationFilter.toArray();

            // 6. count 总行数
            ORM orm = ORM.create();
            // The count is taken over bd_location with all conditions, so total reflects the
            // number of qualifying locations of that warehouse.
            int total = orm.count(this.getClass().getName(), ENTITY_LOCATION, locationFilterArr);

            // 7. 分页 DataSet 查询
            List<SaleOutBillLocationPageResult.Item> dataList = new ArrayList<>();
            if (total > 0) {
                // Offset uses the same zero-based rule: page 2 with size 20 starts after the first
                // 20 locations in number order.
                int offset = (realPageNo - 1) * realPageSize;
                try (DataSet dataSet = orm.queryDataSet(
                        this.getClass().getName(),
                        ENTITY_LOCATION,
                        selFields,
                        locationFilterArr,
                        "number",
                        offset,
                        realPageSize)) {
                    while (dataSet.hasNext()) {
                        Row row = dataSet.next();
                        SaleOutBillLocationPageResult.Item vo = new SaleOutBillLocationPageResult.Item();
                        vo.setId(String.valueOf(row.get("id")));
                        vo.setNumber((String) row.get("number"));
                        vo.setName((String) row.get("name"));
                        // Status and enable are converted to text only when present. A null column
                        // leaves the item field null instead of filling it with text.
                        Object status = row.get("status");
                        vo.setStatus(status == null ? null : String.valueOf(status));
                        Object enable = row.get("enable");
                        vo.setEnable(enable == null ? null : String.valueOf(enable));
                        dataList.add(vo);
                    }
                }
            }

            return CustomApiResult.success(new SaleOutBillLocationPageResult(total, realPageNo, realPageSize, dataList));
        } catch (Exception e) {
            logger.error("querySaleOutBillLocation exception", e);
            return CustomApiResult.fail("SYSTEM_ERROR",
                    ResManager.loadKDString("系统处理异常，请联系管理员。", "SaleOutBillQueryApiService_0", "scmc-im-webapi"));
        }
    }

    // =====================================================================
    //  3. 客户查询
    // =====================================================================

    /**
     * 查询销售出库单可用客户列表，含职能过滤、寄售过滤、组织管控、状态过滤
     *
     * 过滤逻辑：
     *   - 职能包含客户（bizfunction match '4'），bizfunction多值字段用 match 运算符
     *   - 委托代销业务类型（bizTypeNumber=230/2301）时要求寄售（consignment=true）
     *   - 组织管控（BaseDataServiceHelper.getBaseDataFilter）
     *   - 状态=审核通过（status=C），启用（enable=1）
     *
     * @param dto 查询参数，包含 orgId（必填）和可选 bizTypeNumber
     * @return 客户列表
     */
    @ApiPostMapping(
            value = "querySaleOutBillCustomer",
            desc = "查询销售出库单可用客户列表，含职能过滤（收货职能）、寄售过滤、组织管控、状态过滤")
    public CustomApiResult<SaleOutBillCustomerPageResult> querySaleOutBillCustomer(
            @ApiParam("客户查询参数") SaleOutBillCustomerQueryDTO dto) {
        // Validation and paging mirror the warehouse query. The customer conditions come from
        // buildCustomerFilters, and the keyword filter is added on top of them.
        try {
            // 1. 参数校验
            if (dto == null || dto.getOrgId() == null || dto.getOrgId().trim().isEmpty()) {
                return CustomApiResult.fail("PARAM_ERROR",
                        ResManager.loadKDString("参数 orgId（主业务组织ID）不能为空。", "SaleOutBillQueryApiService_1", "scmc-im-webapi"));
            }
            long orgIdLong;
            try {
                orgIdLong = Long.parseLong(dto.getOrgId().trim());
            } catch (NumberFormatException e) {
                return CustomApiResult.fail("PARAM_ERROR",
                        ResManager.loadKDString("参数 orgId 格式有误，必须为数字ID。", "SaleOutBillQueryApiService_2", "scmc-im-webapi"));
            }
            int pageNo = (dto.getPageNo() == null || dto.getPageNo() < 1) ? 1 : dto.getPageNo();
            // Page size differs from the other handlers: values above 200 fall back to 20 instead
            // of being capped. 500 gives 20, 200 stays 200, 0 gives 20.
            int pageSize = (dto.getPageSize() == null || dto.getPageSize() < 1 || dto.getPageSize() > 200) ? 20 : dto.getPageSize();

            // 2. 构建查询过滤条件
            List<QFilter> filters = buildCustomerFilters(orgIdLong, dto.getBizTypeNumber());

            // 3. 关键字搜索（name 或 number）
            if (!StringUtils.isEmpty(dto.getNameOrNumber())) {
                // The keyword is used untrimmed, so any surrounding spaces become part of the like
                // pattern. Number and name are or-ed within this single filter.
                QFilter searchFilter = new QFilter("number", QCP.like, "%" + dto.getNameOrNumber() + "%")
                        .or("name", QCP.like, "%" + dto.getNameOrNumber() + "%");
                // The keyword filter joins the list from buildCustomerFilters, so it is ANDed with
                // the function, consignment, organisation and status conditions.
                filters.add(searchFilter);
            }

            // bizfunction and consignment are selected alongside id, number and name so the caller
            // can see the values the filters matched on.
            String selFields = "id,number,name,bizfunction,consignment";
            QFilter[] filterArr = filters.toArray(new QFilter[0]);

            // 4. count 总行数
            ORM orm = ORM.create();
            // The count uses the same filter array as the page query below, so total matches what
            // paging walks through.
            int total = orm.count(this.getClass().getName(), ENTITY_CUSTOMER, filterArr);

            // 5. 分页 DataSet 查询
            List<SaleOutBillCustomerPageResult.Item> dataList = new ArrayList<>();
            if (total > 0) {
                int offset = (pageNo - 1) * pageSize;
                // The page is ordered by customer number, and offset follows the usual zero-based
                // rule, (pageNo - 1) * pageSize.
                try (DataSet dataSet = orm.queryDataSet(this.getClass().getName(), ENTITY_CUSTOMER, selFields, filterArr, "number", offset, pageSize)) {
                    while (dataSet.hasNext()) {
                        Row row = dataSet.next();
                        SaleOutBillCustomerPageResult.Item vo = new SaleOutBillCustomerPageResult.Item();
                        vo.setId(String.valueOf(row.get("id")));
                        vo.setNumber((String) row.get("number"));
                        vo.setName((String) row.get("name"));
                        Object biz = row.get("bizfunction");
                        // bizfunction is the multi-value field matched in buildCustomerFilters.
                        // Whatever the row holds is turned into text, or left null when absent.
                        vo.setBizfunction(biz == null ? null : String.valueOf(biz));
                        Object consignment = row.get("consignment");
                        // consignment is kept only when the row value is a Boolean. Any other
                        // type, or null, leaves the item field null.
                        vo.setConsignment(consignment instanceof Boolean ? (Boolean) consignment : null);
                        dataList.add(vo);
                    }
                }
            }

            // The explicit type witness pins the generic result type to
            // SaleOutBillCustomerPageResult.
            return CustomApiResult.<SaleOutBillCustomerPageResult>success(
                    new SaleOutBillCustomerPageResult(total, pageNo, pageSize, dataList));
        } catch (Exception e) {
            logger.error("querySaleOutBillCustomer exception", e);
            return CustomApiResult.fail("SYSTEM_ERROR",
                    ResManager.loadKDString("系统处理异常，请联系管理员。", "SaleOutBillQueryApiService_0", "scmc-im-webapi"));
        }
    }

    // =====================================================================
    //  4. 物料库存信息查询
    // =====================================================================

    /**
     * 查询销售出库单可用物料库存信息列表，含过滤条件构建、数管策略隔离
     *
     * 过滤逻辑：
     *   1. 父指标 masterid.status='C'（审核状态）、masterid.enable=1（启用）
     *      + 业务类型物料类型/VMI 业务属性过滤
     *   2. 行类型过滤（BillTypeMaterialHelper.getQFilterByLineType 得到的业务属性，经 joinSQL 约束）
     *   3. 数管策略隔离（InvBizDataCtrlHelper.getF7QFilterByStrategyList，伪对象模式）
     *
     * @param dto 查询参数，包含 orgId/bizTypeId/billTypeId/lineTypeId（必填）
     * @return 物料库存信息列表
     */
    @ApiPostMapping(
            value = "querySaleOutBillMaterial",
            desc = "查询销售出库单可用物料库存信息列表，含过滤条件构建（审核状态、物料类型、行类型业务属性、数管策略隔离）")
    public CustomApiResult<SaleOutBillMaterialPageResult> querySaleOutBillMaterial(
            @ApiParam("物料查询参数") SaleOutBillMaterialQueryDTO dto) {
        // All four ids are required here. Any failure while building the filters or querying is
        // caught below and reported as SYSTEM_ERROR.
        try {
            // 1. 参数校验
            if (dto == null) {
                return CustomApiResult.fail("PARAM_ERROR",
                        ResManager.loadKDString("查询参数不能为空。", "SaleOutBillQueryApiService_material_0", "scmc-im-webapi"));
            }
            // The private parseLong returns null for null, blank or non-numeric text. Together
            // with the zero checks below, "", "abc" and "0" are all rejected with the same
            // PARAM_ERROR for that parameter.
            Long orgId = parseLong(dto.getOrgId());
            Long bizTypeId = parseLong(dto.getBizTypeId());
            Long billTypeId = parseLong(dto.getBillTypeId());
            Long lineTypeId = parseLong(dto.getLineTypeId());
            // orgId is checked first, so with several bad ids only the first failing one is
            // reported.
            if (orgId == null || orgId == 0L) {
                return CustomApiResult.fail("PARAM_ERROR",
                        ResManager.loadKDString("参数 orgId（组织ID）不能为空。", "SaleOutBillQueryApiService_material_1", "scmc-im-webapi"));
            }
            if (bizTypeId == null || bizTypeId == 0L) {
                return CustomApiResult.fail("PARAM_ERROR",
                        ResManager.loadKDString("参数 bizTypeId（业务类型ID）不能为空。", "SaleOutBillQueryApiService_material_2", "scmc-im-webapi"));
            }
            if (billTypeId == null || billTypeId == 0L) {
                return CustomApiResult.fail("PARAM_ERROR",
                        ResManager.loadKDString("参数 billTypeId（单据类型ID）不能为空。", "SaleOutBillQueryApiService_material_3", "scmc-im-webapi"));
            }
            if (lineTypeId == null || lineTypeId == 0L) {
                return CustomApiResult.fail("PARAM_ERROR",
                        ResManager.loadKDString("参数 lineTypeId（行类型ID）不能为空。", "SaleOutBillQueryApiService_material_4", "scmc-im-webapi"));
            }

            // 2. 分页参数校验
            int pageNo = (dto.getPageNo() == null || dto.getPageNo() < 1) ? 1 : dto.getPageNo();
            // The default page size here is 50, not 20, and values above 200 fall back to 50
            // rather than being capped: 300 gives 50, 0 gives 50.
            int pageSize = (dto.getPageSize() == null || dto.getPageSize() < 1 || dto.getPageSize() > 200) ? 50 : dto.getPageSize();

            // 3. 构建物料库存信息过滤（审核状态/启用、物料类型、行类型、数管策略）
            List<QFilter> qFilters = buildMaterialFilters(orgId, bizTypeId, billTypeId, lineTypeId);

            // 4. 关键字搜索（此处仅按物料编码/名称搜索）
            if (!StringUtils.isEmpty(dto.getNameOrNumber())) {
                // The keyword searches the inventory info record's own number and name, untrimmed,
                // and is ANDed with everything buildMaterialFilters produced.
                QFilter searchFilter = new QFilter("number", QCP.like, "%" + dto.getNameOrNumber() + "%")
                        .or("name", QCP.like, "%" + dto.getNameOrNumber() + "%");
                qFilters.add(searchFilter);
            }

            // 5. DataSet 分页查询
            String selFields = "id,number,name,masterid.id,masterid.number,masterid.name,masterid.materialtype,masterid.enable";

            // The array combines the base, line type, data-control and keyword filters. The same
            // array drives both count and the page query.
            QFilter[] filterArr = qFilters.toArray(new QFilter[0]);
            ORM orm = ORM.create();
            // The count runs over bd_materialinventoryinfo with every condition, including any
            // joinSQL line type constraints, so total reflects the filtered set.
            int total = orm.count(this.getClass().getName(), ENTITY_MATERIAL_INV_INFO, filterArr);

            List<SaleOutBillMaterialPageResult.Item> dataList = new ArrayList<>();
            if (total > 0) {
                int offset = (pageNo - 1) * pageSize;
                try (DataSet dataSet = orm.queryDataSet(
                        this.getClass().getName(),
                        ENTITY_MATERIAL_INV_INFO,
                        selFields,
                        filterArr,
                        "number",
                        offset,
                        pageSize)) {
                    while (dataSet.hasNext()) {
                        Row row = dataSet.next();
                        SaleOutBillMaterialPageResult.Item vo = new SaleOutBillMaterialPageResult.Item();
                        vo.setId(String.valueOf(row.get("id")));
                        vo.setNumber((String) row.get("number"));
                        vo.setName((String) row.get("name"));
                        // The masterid.* fields are read through the reference to the material
                        // master. The id is converted to text only when present.
                        Object masterId = row.get("masterid.id");
                        vo.setMasterId(masterId == null ? null : String.valueOf(masterId));
                        vo.setMasterNumber((String) row.get("masterid.number"));
                        vo.setMasterName((String) row.get("masterid.name"));
                        Object materialType = row.get("masterid.materialtype");
                        // Material type is taken from the master record and turned into text, or
                        // left null when the row holds none.
                        vo.setMaterialType(materialType == null ? null : String.valueOf(materialType));
                        Object enable = row.get("masterid.enable");
                        // The enable flag reported is the master's, the same field the base filter
                        // requires to be "1".
                        vo.setEnable(enable == null ? null : String.valueOf(enable));
                        dataList.add(vo);
                    }
                }
            }

            return CustomApiResult.<SaleOutBillMaterialPageResult>success(
                    new SaleOutBillMaterialPageResult(total, pageNo, pageSize, dataList));
        } catch (Exception e) {
            logger.error("querySaleOutBillMaterial exception", e);
            return CustomApiResult.fail("SYSTEM_ERROR",
                    ResManager.loadKDString("系统处理异常，请联系管理员。", "SaleOutBillQueryApiService_0", "scmc-im-webapi"));
        }
    }

    // =====================================================================
    //  5. 跟踪号查询
    // =====================================================================

    /**
     * 查询销售出库单可用跟踪号列表
     *
     * 过滤逻辑：
     *   - status = C（已审核）
     *   - enable = 1（已启用）
     *   - trackstatus = 0（可用状态）
     *   - 可选 number 模糊过滤
     *
     * @param dto 查询参数，可不传（返回所有可用跟踪号）
     * @return 跟踪号列表
     */
    @ApiPostMapping(
            value = "querySaleOutBillTrackNumber",
            desc = "查询销售出库单可用跟踪号列表（已审核、已启用、可用状态）")
    public CustomApiResult<SaleOutBillTrackNumberPageResult> querySaleOutBillTrackNumber(
            @ApiParam("跟踪号查询参数") SaleOutBillTrackNumberQueryDTO dto) {
        try {
            // A null body is replaced with an empty DTO, so the query still runs with default
            // paging and without the number condition instead of failing.
            if (dto == null) {
                dto = new SaleOutBillTrackNumberQueryDTO();
            }
            int realPageNo = (dto.getPageNo() == null || dto.getPageNo() < 1) ? 1 : dto.getPageNo();
            // Paging follows the warehouse rule: null or below 1 gives page 1 and size 20, and
            // sizes above 200 are capped at 200.
            int realPageSize = (dto.getPageSize() == null || dto.getPageSize() < 1) ? 20 : Math.min(dto.getPageSize(), 200);

            // 2. 构建基础查询过滤
            QFilter qFilter = new QFilter("status", QCP.equals, "C");
            qFilter.and(new QFilter("enable", QCP.equals, "1"));

            // 跟踪状态：0可用
            qFilter.and(new QFilter("trackstatus", QCP.equals, "0"));

            // 可选 number 过滤
            if (dto.getNumber() != null && !dto.getNumber().trim().isEmpty()) {
                // The number is trimmed and matched anywhere in the track number, so "0007"
                // matches any track number containing 0007.
                qFilter.and(new QFilter("number", QCP.like, "%" + dto.getNumber().trim() + "%"));
            }

            // 3. 查询字段
            String selFields = "id,number,tracknumbergroup,tracknumbergroup.name,description,sourcebilltype,sourcebillno,sourcebillentryseq,trackstatus,status";

            // 4. count 总行数
            QFilter[] qFilterArr = qFilter.toArray();
            ORM orm = ORM.create();
            // The count uses the array form of the combined track number filter, the same array
            // passed to the page query.
            int total = orm.count(this.getClass().getName(), ENTITY_TRACKNUMBER, qFilterArr);

            // 5. 分页 DataSet 查询
            List<SaleOutBillTrackNumberPageResult.Item> dataList = new ArrayList<>();
            if (total > 0) {
                int offset = (realPageNo - 1) * realPageSize;
                // Track numbers are paged in number order with the shared zero-based offset rule.
                try (DataSet dataSet = orm.queryDataSet(
                        this.getClass().getName(),
                        ENTITY_TRACKNUMBER,
                        selFields,
                        qFilterArr,
                        "number",
                        offset,
                        realPageSize)) {
                    while (dataSet.hasNext()) {
                        Row row = dataSet.next();
                        SaleOutBillTrackNumberPageResult.Item vo = new SaleOutBillTrackNumberPageResult.Item();
                        // Unlike the other handlers, id is null-checked before conversion, so a
                        // missing id stays null rather than becoming text.
                        Object id = row.get("id");
                        vo.setId(id == null ? null : String.valueOf(id));
                        vo.setNumber((String) row.get("number"));
                        Object groupId = row.get("tracknumbergroup");
                        // The track number group id comes from the tracknumbergroup reference
                        // itself. Its name is selected separately through tracknumbergroup.name.
                        vo.setTracknumberGroupId(groupId == null ? null : String.valueOf(groupId));
                        vo.setTracknumberGroupName((String) row.get("tracknumbergroup.name"));
                        vo.setDescription((String) row.get("description"));
                        Object sourceBillType = row.get("sourcebilltype");
                        vo.setSourceBillType(sourceBillType == null ? null : String.valueOf(sourceBillType));
                        vo.setSourceBillNo((String) row.get("sourcebillno"));
                        // sourcebillentryseq is passed through as the raw object the DataSet
                        // returns, with no conversion to text.
                        vo.setSourceBillEntrySeq(row.get("sourcebillentryseq"));
                        Object trackStatus = row.get("trackstatus");
                        // trackstatus is turned into text. Only rows whose value matched the "0"
                        // condition above are returned.
                        vo.setTrackStatus(trackStatus == null ? null : String.valueOf(trackStatus));
                        Object status = row.get("status");
                        vo.setStatus(status == null ? null : String.valueOf(status));
                        dataList.add(vo);
                    }
                }
            }

            return CustomApiResult.<SaleOutBillTrackNumberPageResult>success(
                    new SaleOutBillTrackNumberPageResult(total, realPageNo, realPageSize, dataList));
        } catch (Exception e) {
            logger.error("querySaleOutBillTrackNumber exception", e);
            return CustomApiResult.fail("SYSTEM_ERROR",
                    ResManager.loadKDString("系统处理异常，请联系管理员。", "SaleOutBillQueryApiService_0", "scmc-im-webapi"));
        }
    }

    // =====================================================================
    //  6. 项目查询
    // =====================================================================

    /**
     * 查询销售出库单可用项目列表
     *
     * 过滤逻辑：
     *   - 组织管控（BaseDataServiceHelper.getBaseDataFilter，orgId 简化组织管控）
     *   - 状态=审核通过（status=C），启用（enable=1）
     *   - 可选关键字搜索（name/number）
     *
     * @param dto 查询参数，包含 orgId（必填）
     * @return 项目列表
     */
    @ApiPostMapping(
            value = "querySaleOutBillProject",
            desc = "查询销售出库单可用项目列表，含组织管控、状态（已审核）、启用过滤")
    public CustomApiResult<SaleOutBillProjectPageResult> querySaleOutBillProject(
            @ApiParam("项目查询参数") SaleOutBillProjectQueryDTO dto) {
        // Validation mirrors the warehouse query. The organisation scope comes from base data
        // control instead of an id list.
        try {
            // 1. 参数校验
            if (dto == null || dto.getOrgId() == null || dto.getOrgId().trim().isEmpty()) {
                return CustomApiResult.fail("PARAM_ERROR",
                        ResManager.loadKDString("参数 orgId（主业务组织ID）不能为空。", "SaleOutBillQueryApiService_1", "scmc-im-webapi"));
            }
            long orgIdLong;
            try {
                orgIdLong = Long.parseLong(dto.getOrgId().trim());
            } catch (NumberFormatException e) {
                return CustomApiResult.fail("PARAM_ERROR",
                        ResManager.loadKDString("参数 orgId 格式有误，必须为数字ID。", "SaleOutBillQueryApiService_2", "scmc-im-webapi"));
            }

            // 2. 分页参数校验
            int realPageNo = (dto.getPageNo() == null || dto.getPageNo() < 1) ? 1 : dto.getPageNo();
            int realPageSize = (dto.getPageSize() == null || dto.getPageSize() < 1) ? 20 : Math.min(dto.getPageSize(), 200);

            // 3. 构建基础查询过滤条件
            //    组织过滤：使用 BaseDataServiceHelper.getBaseDataFilter 简化组织管控
            List<QFilter> filters = new ArrayList<>(4);

            // getBaseDataFilter builds the organisation-control condition for bd_project and this
            // organisation. When it returns null, no organisation condition is added and only
            // status, enable and the keyword restrict the result.
            QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(ENTITY_PROJECT, orgIdLong);
            if (orgFilter != null) {
                filters.add(orgFilter);
            }

            // 3b. 状态审核通过（status=C）
            filters.add(new QFilter("status", QCP.equals, "C"));

            // 3c. 启用（enable=1）
            filters.add(new QFilter("enable", QCP.equals, "1"));

            // 3d. 关键字搜索（name 或 number）
            if (!StringUtils.isEmpty(dto.getNameOrNumber())) {
                // The keyword is trimmed before wrapping in %, but only after StringUtils.isEmpty
                // has accepted the untrimmed value.
                QFilter searchFilter = new QFilter("name", QCP.like, "%" + dto.getNameOrNumber().trim() + "%")
                        .or("number", QCP.like, "%" + dto.getNameOrNumber().trim() + "%");
                filters.add(searchFilter);
            }

            QFilter[] filterArr = filters.toArray(new QFilter[0]);
            // group.* fields are read through the project's group reference, so each item also
            // carries its group id, number and name.
            String selFields = "id,number,name,group.id,group.number,group.name";

            // 4. count 总行数
            ORM orm = ORM.create();
            int total = orm.count(this.getClass().getName(), ENTITY_PROJECT, filterArr);

            // 5. 分页 DataSet 查询
            List<SaleOutBillProjectPageResult.Item> dataList = new ArrayList<>();
            if (total > 0) {
                int offset = (realPageNo - 1) * realPageSize;
                // Projects are ordered by number and paged with the shared offset rule.
                try (DataSet dataSet = orm.queryDataSet(
                        this.getClass().getName(),
                        ENTITY_PROJECT,
                        selFields,
                        filterArr,
                        "number",
                        offset,
                        realPageSize)) {
                    while (dataSet.hasNext()) {
                        Row row = dataSet.next();
                        SaleOutBillProjectPageResult.Item vo = new SaleOutBillProjectPageResult.Item();
                        vo.setId(String.valueOf(row.get("id")));
                        vo.setNumber((String) row.get("number"));
                        vo.setName((String) row.get("name"));
                        Object groupId = row.get("group.id");
                        // The group id is converted to text only when the project has a group.
                        // Otherwise the item's group id stays null.
                        vo.setGroupId(groupId == null ? null : String.valueOf(groupId));
                        vo.setGroupNumber((String) row.get("group.number"));
                        vo.setGroupName((String) row.get("group.name"));
                        dataList.add(vo);
                    }
                }
            }

            return CustomApiResult.<SaleOutBillProjectPageResult>success(
                    new SaleOutBillProjectPageResult(total, realPageNo, realPageSize, dataList));
        } catch (Exception e) {
            logger.error("querySaleOutBillProject exception", e);
            return CustomApiResult.fail("SYSTEM_ERROR",
                    ResManager.loadKDString("系统处理异常，请联系管理员。", "SaleOutBillQueryApiService_0", "scmc-im-webapi"));
        }
    }

    // =====================================================================
    //  7. WBS 查询
    // =====================================================================

    /**
     * 查询销售出库单可用 WBS 列表
     *
     * 过滤逻辑：
     *   - 组织管控（BaseDataServiceHelper.getBaseDataFilter，orgId 简化组织管控）
     *   - 状态=审核通过（status=C），启用（enable=1）
     *   - 可选按 projectNumber 过滤（仅查询指定项目下的 WBS）
     *   - 可选关键字搜索（name/number）
     *
     * @param dto 查询参数，包含 orgId（必填）、可选 projectNumber
     * @return WBS 列表
     */
    @ApiPostMapping(
            value = "querySaleOutBillWbs",
            desc = "查询销售出库单可用 WBS 列表，含组织管控、状态（已审核）、启用过滤，可按项目编码过滤")
    public CustomApiResult<SaleOutBillWbsPageResult> querySaleOutBillWbs(
            @ApiParam("WBS 查询参数") SaleOutBillWbsQueryDTO dto) {
        // Same flow as the project query, plus an optional exact project-number restriction.
        try {
            // 1. 参数校验
            if (dto == null || dto.getOrgId() == null || dto.getOrgId().trim().isEmpty()) {
                return CustomApiResult.fail("PARAM_ERROR",
                        ResManager.loadKDString("参数 orgId（主业务组织ID）不能为空。", "SaleOutBillQueryApiService_1", "scmc-im-webapi"));
            }
            long orgIdLong;
            try {
                orgIdLong = Long.parseLong(dto.getOrgId().trim());
            } catch (NumberFormatException e) {
                return CustomApiResult.fail("PARAM_ERROR",
                        ResManager.loadKDString("参数 orgId 格式有误，必须为数字ID。", "SaleOutBillQueryApiService_2", "scmc-im-webapi"));
            }

            // 2. 分页参数校验
            int realPageNo = (dto.getPageNo() == null || dto.getPageNo() < 1) ? 1 : dto.getPageNo();
            int realPageSize = (dto.getPageSize() == null || dto.getPageSize() < 1) ? 20 : Math.min(dto.getPageSize(), 200);

            // 3. 构建基础查询过滤条件
            //    组织过滤：使用 BaseDataServiceHelper.getBaseDataFilter 简化组织管控
            List<QFilter> filters = new ArrayList<>(4);

            // The organisation-control condition is built for bd_wbs. A null result means no
            // organisation condition is applied.
            QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(ENTITY_WBS, orgIdLong);
            if (orgFilter != null) {
                filters.add(orgFilter);
            }

            // 3b. 状态审核通过（status=C）
            filters.add(new QFilter("status", QCP.equals, "C"));

            // 3c. 启用（enable=1）
            filters.add(new QFilter("enable", QCP.equals, "1"));

            // 3d. 可选按项目编码过滤（仅查询指定项目下的 WBS）
            if (!StringUtils.isEmpty(dto.getProjectNumber())) {
                // The project number is trimmed and compared with equals, not like, so "P01"
                // matches only WBS whose project number is exactly P01, not P010.
                filters.add(new QFilter("project.number", QCP.equals, dto.getProjectNumber().trim()));
            }

            // 3e. 关键字搜索（name 或 number）
            if (!StringUtils.isEmpty(dto.getNameOrNumber())) {
                // The keyword filter is ANDed with the project condition, so both must hold when
                // both are supplied.
                QFilter searchFilter = new QFilter("name", QCP.like, "%" + dto.getNameOrNumber().trim() + "%")
                        .or("number", QCP.like, "%" + dto.getNameOrNumber().trim() + "%");
                filters.add(searchFilter);
            }

            QFilter[] filterArr = filters.toArray(new QFilter[0]);
            // project.* fields are read through the WBS's project reference, letting callers group
            // WBS by project without a second call.
            String selFields = "id,number,name,project.id,project.number,project.name";

            // 4. count 总行数
            ORM orm = ORM.create();
            int total = orm.count(this.getClass().getName(), ENTITY_WBS, filterArr);

            // 5. 分页 DataSet 查询
            List<SaleOutBillWbsPageResult.Item> dataList = new ArrayList<>();
            if (total > 0) {
                int offset = (realPageNo - 1) * realPageSize;
                // WBS rows are ordered by their own number and paged with the shared zero-based
                // offset.
                try (DataSet dataSet = orm.queryDataSet(
                        this.getClass().getName(),
                        ENTITY_WBS,
                        selFields,
                        filterArr,
                        "number",
                        offset,
                        realPageSize)) {
                    while (dataSet.hasNext()) {
                        Row row = dataSet.next();
                        SaleOutBillWbsPageResult.Item vo = new SaleOutBillWbsPageResult.Item();
                        vo.setId(String.valueOf(row.get("id")));
                        vo.setNumber((String) row.get("number"));
                        vo.setName((String) row.get("name"));
                        Object projectId = row.get("project.id");
                        vo.setProjectId(projectId == null ? null : String.valueOf(projectId));
                        vo.setProjectNumber((String) row.get("project.number"));
                        vo.setProjectName((String) row.get("project.name"));
                        dataList.add(vo);
                    }
                }
            }

            return CustomApiResult.<SaleOutBillWbsPageResult>success(
                    new SaleOutBillWbsPageResult(total, realPageNo, realPageSize, dataList));
        } catch (Exception e) {
            logger.error("querySaleOutBillWbs exception", e);
            return CustomApiResult.fail("SYSTEM_ERROR",
                    ResManager.loadKDString("系统处理异常，请联系管理员。", "SaleOutBillQueryApiService_0", "scmc-im-webapi"));
        }
    }

    // =====================================================================
    //  8. 销售出库单列表查询
    // =====================================================================

    /**
     * 查询销售出库单列表，支持按库存组织、库管组、库管员、客户、仓库、物料过滤
     *
     * 过滤逻辑：
     *   - 基础过滤：库存组织（必填）
     *   - 可选过滤：库管组（operatorgroup）、库管员（operator）
     *   - 可选过滤：客户、仓库、物料
     *     - 客户过滤：单据头 customer
     *     - 仓库过滤：单据体 billentry.warehouse
     *     - 物料过滤：单据体 billentry.material.masterid
     *   - 可选单据编号模糊搜索（billno like）
     *
     * @param dto 查询参数，包含 orgId 及可选过滤条件
     * @return 销售出库单列表（含单据体明细）
     */
    @ApiPostMapping(
            value = "querySaleOutBill",
            desc = "查询销售出库单列表，支持按库存组织、库管组、库管员、送货客户、仓库、物料过滤")
    public CustomApiResult<SaleOutBillPageResult> querySaleOutBill(
            @ApiParam("查询参数") SaleOutBillQueryDTO dto) {
        // Only orgId is mandatory. Every other filter is optional, and the entry lines are fetched
        // after the header page is read.
        try {
            // 1. 参数校验
            if (dto == null || dto.getOrgId() == null || dto.getOrgId().trim().isEmpty()) {
                return CustomApiResult.fail("PARAM_ERROR",
                        ResManager.loadKDString("参数 orgId（库存组织ID）不能为空。",
                                "SaleOutBillQueryApiService_bill_1", "scmc-im-webapi"));
            }
            long orgIdLong;
            try {
                // orgId is trimmed and parsed. A malformed value fails with the bill-specific
                // PARAM_ERROR message key.
                orgIdLong = Long.parseLong(dto.getOrgId().trim());
            } catch (NumberFormatException e) {
                return CustomApiResult.fail("PARAM_ERROR",
                        ResManager.loadKDString("参数 orgId 格式有误，必须为数字ID。",
                                "SaleOutBillQueryApiService_bill_2", "scmc-im-webapi"));
            }

            // 2. 分页参数校验
            int realPageNo = (dto.getPageNo() == null || dto.getPageNo() < 1) ? 1 : dto.getPageNo();
            // Paging follows the warehouse rule: defaults of page 1 and size 20, with sizes capped
            // at 200.
            int realPageSize = (dto.getPageSize() == null || dto.getPageSize() < 1)
                    ? 20 : Math.min(dto.getPageSize(), 200);

            // 3. 构建头表过滤（基础过滤 + 模糊搜索）
            List<QFilter> filters = new ArrayList<>(8);

            // 3a. 组织过滤（库存组织）
            filters.add(new QFilter("org", QCP.equals, orgIdLong));

            // 3b. 库管组
            Long operatorGroupId = parseLong(dto.getOperatorGroupId());
            // Optional ids go through parseLong, so a blank or malformed operatorGroupId is
            // ignored rather than rejected, and the query then runs without that condition.
            if (operatorGroupId != null) {
                filters.add(new QFilter("operatorgroup", QCP.equals, operatorGroupId));
            }

            // 3c. 库管员
            Long operatorId = parseLong(dto.getOperatorId());
            if (operatorId != null) {
                filters.add(new QFilter("operator", QCP.equals, operatorId));
            }

            // 3d. 客户过滤
            Long customerId = parseLong(dto.getCustomerId());
            if (customerId != null) {
                // The customer condition compares the header customer field with the parsed id.
                filters.add(new QFilter("customer", QCP.equals, customerId));
            }

            // 3e. 仓库过滤（通过单据体关联字段查询）
            Long warehouseId = parseLong(dto.getWarehouseId());
            if (warehouseId != null) {
                // Warehouse is matched through the entry field billentry.warehouse, while the
                // header select list below holds no entry fields.
                filters.add(new QFilter("billentry.warehouse", QCP.equals, warehouseId));
            }

            // 3f. 物料过滤（通过单据体关联字段查询，使用 material.masterid 匹配物料主数据ID）
            Long materialId = parseLong(dto.getMaterialId());
            if (materialId != null) {
                // The material condition compares billentry.material.masterid, so materialId must
                // be a material master id, not a material inventory info id.
                filters.add(new QFilter("billentry.material.masterid", QCP.equals, materialId));
            }

            // 3g. 关键字模糊搜索（billno 模糊匹配，使用 like）
            if (!StringUtils.isEmpty(dto.getNumber())) {
                // The bill number text is trimmed and matched anywhere in billno with like.
                filters.add(new QFilter("billno", QCP.like, "%" + dto.getNumber().trim() + "%"));
            }

            // 4. 构造查询字段（头表简要字段 + id）
            String selFields = "id,billno,billstatus,org.id,org.name,customer.id,customer.name,"
                    + "operatorgroup.id,operatorgroup.name,operator.id,operator.name,"
                    + "biztype.id,biztype.name";
            // The header filters become one array, shared by the count and the paged header query.
            QFilter[] filterArr = filters.toArray(new QFilter[0]);

            // 5. count 总行数
            ORM orm = ORM.create();
            // The count runs against im_saloutbill with the header and entry conditions, and
            // becomes the total returned to the caller.
            int total = orm.count(this.getClass().getName(), ENTITY_SALOUTBILL, filterArr);

            // 6. 分页 DataSet 查询头表
            List<SaleOutBillPageResult.Item> dataList = new ArrayList<>();
            if (total > 0) {
                int offset = (realPageNo - 1) * realPageSize;
                // Headers are ordered by billno, not number, and paged with the shared zero-based
                // offset.
                try (DataSet dataSet = orm.queryDataSet(
                        this.getClass().getName(),
                        ENTITY_SALOUTBILL,
                        selFields,
                        filterArr,
                        "billno",
                        offset,
                        realPageSize)) {
                    while (dataSet.hasNext()) {
                        Row row = dataSet.next();
                        SaleOutBillPageResult.Item vo = new SaleOutBillPageResult.Item();
                        vo.setId(String.valueOf(row.get("id")));
                        vo.setBillno((String) row.get("billno"));
                        Object billstatus = row.get("billstatus");
                        vo.setBillstatus(billstatus == null ? null : String.valueOf(billstatus));
                        // Each reference id is null-checked before conversion to text, so bills
                        // without an operator group, operator or customer give null ids instead of
                        // text.
                        vo.setOrgId(row.get("org.id") == null ? null : String.valueOf(row.get("org.id")));
                        vo.setOrgName((String) row.get("org.name"));
                        vo.setCustomerId(row.get("customer.id") == null ? null : String.valueOf(row.get("customer.id")));
                        vo.setCustomerName((String) row.get("customer.name"));
                        vo.setOperatorGroupId(row.get("operatorgroup.id") == null ? null : String.valueOf(row.get("operatorgroup.id")));
                        vo.setOperatorGroupName((String) row.get("operatorgroup.name"));
                        vo.setOperatorId(row.get("operator.id") == null ? null : String.valueOf(row.get("operator.id")));
                        vo.setOperatorName((String) row.get("operator.name"));
                        vo.setBizTypeId(row.get("biztype.id") == null ? null : String.valueOf(row.get("biztype.id")));
                        vo.setBizTypeName((String) row.get("biztype.name"));
                        dataList.add(vo);
                    }
                }
            }

            // 7. 查询每笔单据的单据体明细（通过 QueryServiceHelper + DataSet）
            if (!dataList.isEmpty()) {
                // 收集所有头表 ID
                List<Long> billIds = new ArrayList<>(dataList.size());
                // Ids are collected only for the current page, so the entry lookup is limited to
                // at most realPageSize bills, never more than 200.
                for (SaleOutBillPageResult.Item item : dataList) {
                    // The item id was written as text from the numeric id above, and is parsed
                    // back to the Long key that queryBillEntries uses.
                    billIds.add(Long.parseLong(item.getId()));
                }

                // 批量查询单据体
                Map<Long, List<SaleOutBillPageResult.EntryItem>> entryMap =
                        queryBillEntries(billIds);

                // 将单据体填充到对应的头表记录
                for (SaleOutBillPageResult.Item item : dataList) {
                    List<SaleOutBillPageResult.EntryItem> entries =
                            entryMap.get(Long.parseLong(item.getId()));
                    // A bill with no entry rows has no map key, and the item keeps its default
                    // entries value.
                    if (entries != null) {
                        item.setEntries(entries);
                    }
                }
            }

            // Items carry their entry lists at this point, and paging values are echoed back as
            // normalised.
            return CustomApiResult.<SaleOutBillPageResult>success(
                    new SaleOutBillPageResult(total, realPageNo, realPageSize, dataList));
        } catch (Exception e) {
            logger.error("querySaleOutBill exception", e);
            return CustomApiResult.fail("SYSTEM_ERROR",
                    ResManager.loadKDString("系统处理异常，请联系管理员。",
                            "SaleOutBillQueryApiService_0", "scmc-im-webapi"));
        }
    }

    /**
     * 批量查询销售出库单单据体明细
     *
     * 使用 QueryServiceHelper + DataSet 方式批量查询单据体，
     * 通过头表 ID 列表一次性获取所有单据体明细，避免 N+1 查询问题。
     *
     * @param billIds 头表 ID 列表
     * @return Map: 头表ID → 单据体明细列表
     */
    private Map<Long, List<SaleOutBillPageResult.EntryItem>> queryBillEntries(List<Long> billIds) {
        // The map is pre-sized to the number of bills, since it ends up with at most one key per
        // bill.
        Map<Long, List<SaleOutBillPageResult.EntryItem>> result = new HashMap<>(billIds.size());
        if (billIds == null || billIds.isEmpty()) {
            return result;
        }

        // Filtering im_saloutbill by header id while selecting billentry.* fields returns one row
        // per entry line, each repeating its header id.
        QFilter parentFilter = new QFilter("id", QCP.in, billIds);
        // Entry material columns come from billentry.materialmasterid, while the material filter
        // in querySaleOutBill uses billentry.material.masterid.
        String entrySelFields = "id,billentry.id,billentry.materialmasterid.id,"
                + "billentry.materialmasterid.number,billentry.materialmasterid.name,"
                + "billentry.warehouse.id,billentry.warehouse.name,"
                + "billentry.location.id,billentry.location.name,"
                + "billentry.project.id,billentry.project.name,"
                + "billentry.wbs.id,billentry.wbs.name";

        // The order argument is null, so the order of entry lines within a bill is whatever the
        // data source returns. try-with-resources closes the DataSet afterwards.
        try (DataSet ds = QueryServiceHelper.queryDataSet(
                this.getClass().getName(),
                ENTITY_SALOUTBILL,
                entrySelFields,
                parentFilter.toArray(),
                null)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                // The header id groups the rows. It is read with getLong so it matches the Long
                // keys parsed from the page items.
                Long parentId = row.getLong("id");

                SaleOutBillPageResult.EntryItem entry = new SaleOutBillPageResult.EntryItem();
                // Each entry id and reference id is null-checked before conversion, so an entry
                // without a location, project or WBS yields null fields.
                entry.setEntryId(row.get("billentry.id") == null ? null : String.valueOf(row.get("billentry.id")));
                entry.setMaterialId(row.get("billentry.materialmasterid.id") == null ? null : String.valueOf(row.get("billentry.materialmasterid.id")));
                entry.setMaterialNumber((String) row.get("billentry.materialmasterid.number"));
                entry.setMaterialName((String) row.get("billentry.materialmasterid.name"));
                entry.setWarehouseId(row.get("billentry.warehouse.id") == null ? null : String.valueOf(row.get("billentry.warehouse.id")));
                entry.setWarehouseName((String) row.get("billentry.warehouse.name"));
                entry.setLocationId(row.get("billentry.location.id") == null ? null : String.valueOf(row.get("billentry.location.id")));
                entry.setLocationName((String) row.get("billentry.location.name"));
                entry.setProjectId(row.get("billentry.project.id") == null ? null : String.valueOf(row.get("billentry.project.id")));
                entry.setProjectName((String) row.get("billentry.project.name"));
                entry.setWbsId(row.get("billentry.wbs.id") == null ? null : String.valueOf(row.get("billentry.wbs.id")));
                entry.setWbsName((String) row.get("billentry.wbs.name"));

                // computeIfAbsent groups rows by header id: three rows with id 7 and one with id 9
                // give a list of three entries under key 7 and one under key 9.
                result.computeIfAbsent(parentId, k -> new ArrayList<>()).add(entry);
            }
        }

        // Bills that matched no rows are absent from the map rather than mapped to an empty list.
        return result;
    }

    /**
     * 安全解析字符串为 Long，空字符串、null 及非数字返回 null
     *
     * @param str 字符串
     * @return Long 值，或 null
     */
    private Long parseLong(String str) {
        // Null or whitespace-only text returns null without attempting a parse.
        if (str == null || str.trim().isEmpty()) {
            return null;
        }
        try {
            // Surrounding spaces are stripped, so " 42 " gives 42.
            return Long.parseLong(str.trim());
        } catch (NumberFormatException e) {
            // Non-numeric text or a value outside the long range gives null, so callers cannot
            // tell a malformed id from a missing one.
            return null;
        }
    }

    // =====================================================================
    //  私有辅助方法
    // =====================================================================

    /**
     * 获取仓库下的所有仓位ID
     *
     * 从 bd_warehouse 实体的分录（entryentity.location）中获取
     */
    private List<Long> getLocationIds(long warehouseId) {
        // Starts small and grows as needed. An unknown warehouse id simply leaves the list empty.
        List<Long> locationIds = new ArrayList<>(2);
        QFilter qFilter = new QFilter("id", QCP.equals, warehouseId);
        // Selects entryentity.location under the alias location, giving one row per entry line of
        // the warehouse whose id matches.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                this.getClass().getName(),
                ENTITY_WAREHOUSE,
                "entryentity.location location",
                qFilter.toArray(),
                null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                // getLong can give null for an empty entry cell. Both null and zero are skipped,
                // so blank entry lines add no ids.
                Long locationId = row.getLong("location");
                if (locationId != null && locationId != 0L) {
                    locationIds.add(locationId);
                }
            }
        }
        // The ids are returned in data source order. Duplicates are kept, which does not change
        // the later id in filter.
        return locationIds;
    }

    /**
     * 构建客户基础查询过滤条件
     */
    private List<QFilter> buildCustomerFilters(Long orgId, String bizTypeNumber) {
        // The list is returned mutable, because querySaleOutBillCustomer appends its keyword
        // filter to it.
        List<QFilter> filters = new ArrayList<>(4);

        // 职能包含客户（bizfunction 多值字段用 match 运算符）
        filters.add(new QFilter("bizfunction", "match", "4"));

        // 委托代销业务类型时要求寄售
        if (BIZTYPE_WTDX_230.equals(bizTypeNumber) || BIZTYPE_WTDX_2301.equals(bizTypeNumber)) {
            // Consignment is required only for the two biz type codes. Without a bizTypeNumber,
            // customers of any consignment setting qualify.
            filters.add(new QFilter("consignment", QCP.equals, Boolean.TRUE));
        }

        // 组织管控
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(ENTITY_CUSTOMER, orgId);
        // A null organisation-control result adds no organisation condition, and the remaining
        // conditions still apply.
        if (orgFilter != null) {
            filters.add(orgFilter);
        }

        // 状态审核通过、启用
        QFilter statusFilter = new QFilter("status", QCP.equals, "C");
        // Status and enable are joined into one filter, which takes one list slot.
        statusFilter.and("enable", QCP.equals, "1");
        filters.add(statusFilter);

        // The list holds the function and status filters always, plus the consignment and
        // organisation filters when they apply.
        return filters;
    }

    /**
     * 构建物料库存信息基础查询过滤条件，包括：
     *   1.  父指标过滤：审核状态（masterid.status=C）+ 启用（masterid.enable=1）+ 业务类型物料类型/VMI 业务属性过滤
     *   2.  行类型过滤：BillTypeMaterialHelper.getQFilterByLineType 得到的业务属性值 → joinSQL 约束
     *   3.  数管策略隔离：InvBizDataCtrlHelper.getF7QFilterByStrategyList（使用伪对象模式，失败时跳过）
     *
     * @return 构建好的 QFilter 列表
     * @param orgId      主业务组织ID
     * @param bizTypeId  业务类型ID
     * @param billTypeId 单据类型ID
     * @param lineTypeId 行类型ID
     */
    private List<QFilter> buildMaterialFilters(Long orgId, Long bizTypeId, Long billTypeId, Long lineTypeId) {
        // All conditions collected here are ANDed by the ORM when the caller passes the array to
        // count and queryDataSet.
        List<QFilter> filters = new ArrayList<>(8);

        // 1. 父指标审核状态/启用 + 业务类型物料类型过滤
        QFilter baseFilter = new QFilter("masterid.status", QCP.equals, "C");
        // Master status and enable form the base filter, and the biz type conditions below are
        // ANDed onto it.
        baseFilter.and("masterid.enable", QCP.equals, "1");

        // 1b. 业务类型物料类型过滤：按业务类别取物料类型集合 → masterid.materialtype IN (...)
        DynamicObject bizType = BusinessDataServiceHelper.loadSingleFromCache(bizTypeId, ENTITY_BIZTYPE);
        // If the biz type cannot be loaded from cache, no material type or VMI condition is added,
        // and only master status and enable remain.
        if (bizType != null) {
            // The category passed is the same constant for every biz type. The loaded record only
            // decides whether this step runs and supplies domain.
            String bizCategory = "BZ";  // 业务类别固定传 BZ
            List<String> materialTypes = BizTypeHelper.getMaterialQFilterByBizCategory(bizCategory);
            // A null or empty material type list adds no materialtype condition, so the master
            // type is then not restricted.
            if (materialTypes != null && !materialTypes.isEmpty()) {
                baseFilter.and("masterid.materialtype", QCP.in, materialTypes);
            }

            // 1c. 业务类型领域为 VMI 时，筛选启用 VMI 的物料
            String domain = bizType.getString("domain");
            // domain is compared exactly and case-sensitively. Only the value VMI adds the
            // enablevmi condition.
            if ("VMI".equals(domain)) {
                baseFilter.and("masterid.enablevmi", QCP.equals, Boolean.TRUE);
            }
        }
        // The base filter is added once, after every biz type condition has been attached.
        filters.add(baseFilter);

        // 2. 行类型过滤：按行类型业务属性过滤物料库存信息
        //    用 bd_materialinventoryinfo INNER JOIN t_bd_mtsserviceattribute，使用 joinSQL 约束行类型业务属性
        //    为 null 或 1 表示不过滤
        QFilter[] lineTypeFilters = BillTypeMaterialHelper.getQFilterByLineType(billTypeId, bizTypeId, lineTypeId, true);
        // A null array from the line type helper means no line type restriction.
        if (lineTypeFilters != null) {
            for (QFilter qf : lineTypeFilters) {
                Object value = qf.getValue();
                // Each filter value is checked: null or Integer 1 adds nothing. Any other value,
                // such as 5, adds one inner join that keeps only inventory info rows whose master
                // has a service attribute row with fbasedataid 5.
                if (value != null && !Integer.valueOf(1).equals(value)) {
                    // The join ties the inventory info's fmasterid to the service attribute
                    // table's fid. The attribute value is passed as a bind parameter (?) rather
                    // than pasted into the SQL.
                    String innerJoinStr = "INNER JOIN t_bd_mtsserviceattribute mst ON mst.fid = bd_materialinventoryinfo.fmasterid AND mst.fbasedataid = ? ";
                    // Each qualifying value gets its own joinSQL filter, so two values give two
                    // joins, and a master must carry both attributes.
                    QFilter ivInfoQFilter = QFilter.joinSQL(ENTITY_MATERIAL_INV_INFO, innerJoinStr, new Object[]{value});
                    filters.add(ivInfoQFilter);
                }
            }
        }

        // 3. 数管策略隔离（使用伪对象模式）
        try {
            // A null fake entry, meaning an unknown organisation or a failed build, skips
            // data-control isolation entirely.
            DynamicObject fakeEntry = buildFakeEntryByOrg(orgId);
            if (fakeEntry != null) {
                InvBizDataCtrlHelper helper = InvBizDataCtrlHelper.buildF7Helper();
                // The strategy filter is evaluated as if the sales outbound bill's
                // billentry.material.masterid field were being filled for the organisation set on
                // the fake entry.
                QFilter ctrlFilter = helper.getF7QFilterByStrategyList(
                        fakeEntry,
                        ENTITY_SALOUTBILL,
                        "billentry.material.masterid");
                // A null strategy result leaves the list unchanged, so no extra restriction is
                // applied.
                if (ctrlFilter != null) {
                    filters.add(ctrlFilter);
                }
            }
        } catch (Exception e) {
            // 数管策略过滤失败不影响基础查询
            logger.warn("数管策略过滤构建失败，跳过：" + e.getMessage());
        }

        // Returns the base filter, any line type joins and the optional data-control filter. Any
        // error in the data-control step is logged and skipped, so the method still returns.
        return filters;
    }

    /**
     * 根据组织ID构建伪对象（用于数管策略隔离）
     *
     * @param orgId 主业务组织ID
     * @return 伪对象 DynamicObject，org 字段已赋值；组织不存在或创建失败时返回 null
     */
    private DynamicObject buildFakeEntryByOrg(Long orgId) {
        // Any exception is swallowed and logged, so callers only have to handle a null return.
        try {
            // The organisation is read from the bos_org cache. An id with no record gives null and
            // no fake entry.
            DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
            if (org == null) {
                return null;
            }
            // A new, unsaved sales outbound bill object is created only to carry the organisation
            // for the strategy lookup.
            DynamicObject fakeEntry = BusinessDataServiceHelper.newDynamicObject(ENTITY_SALOUTBILL);
            if (fakeEntry == null) {
                return null;
            }
            // Only org is set. Every other field keeps the default of a newly created object.
            fakeEntry.set("org", org);
            return fakeEntry;
        } catch (Exception e) {
            // 伪对象创建失败不影响主查询
            logger.warn("buildFakeEntryByOrg failed: " + e.getMessage());
            // Returning null on failure makes buildMaterialFilters skip isolation instead of
            // failing the material query.
            return null;
        }
    }

}
