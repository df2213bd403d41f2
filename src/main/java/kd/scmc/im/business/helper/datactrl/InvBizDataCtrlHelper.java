/*
 * Builds data-isolation helpers for inventory bills in two forms. A limit helper holds an ordered
 * array of result handlers and asks each in turn for the IDs the current user may see, taking the
 * first non-null answer. An F7 helper holds no handlers. Instead it turns a field path on a bill
 * into a filter that keeps the last path segment within the base-data IDs the bill's organization
 * may use. An instance keeps only the handler array, which is fixed when the instance is built.
 */
package kd.scmc.im.business.helper.datactrl;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 库存业务数据隔离工具类
 */
public class InvBizDataCtrlHelper {

    /**
     * The handlers are kept in priority order. The order matters because getDataByUser stops at
     * the first handler that returns a non-null set.
     */
    private final DataCtrlSchemeResultHandle[] handles;

    private InvBizDataCtrlHelper(DataCtrlSchemeResultHandle[] handles) {
        this.handles = handles;
    }

    /**
     * 构建按隔离方案取可见数据的工具
     *
     * @param handles 隔离方案结果处理器
     */
    public static InvBizDataCtrlHelper buildLimitHelper(DataCtrlSchemeResultHandle[] handles) {
        return new InvBizDataCtrlHelper(handles);
    }

    /**
     * 构建 F7 数管策略过滤工具
     */
    public static InvBizDataCtrlHelper buildF7Helper() {
        // With an empty handler array, getDataByUser on this helper always returns null.
        return new InvBizDataCtrlHelper(new DataCtrlSchemeResultHandle[0]);
    }

    /**
     * 获取当前用户可见的数据ID，取第一个做隔离的处理器的结果
     *
     * @return 可见数据ID集合；都不做隔离时返回 null
     */
    public Set<Long> getDataByUser(List<Long> orgIds, String formId, String ctrlField) {
        // Only null is skipped. For example, if the first handler returns null and the second
        // returns {-1}, the result is {-1}. If the first handler returns an empty set, that set
        // ends the loop at once.
        for (DataCtrlSchemeResultHandle handle : handles) {
            Set<Long> dataIds = handle.getDataByUser(orgIds, formId, ctrlField);
            if (dataIds != null) {
                return dataIds;
            }
        }
        return null;
    }

    /**
     * 按单据组织的数管策略构建字段的 F7 过滤：字段末级（如 masterid）在组织可用的基础资料ID内
     *
     * @param bill   单据（取 org）
     * @param formId 单据标识
     * @param field  字段路径，如 billentry.material.masterid
     * @return 过滤条件；单据没有组织时返回 null
     */
    public QFilter getF7QFilterByStrategyList(DynamicObject bill, String formId, String field) {
        // The bill must have an org property. A bill whose org is unset gets no filter at all.
        DynamicObject org = (DynamicObject) bill.get("org");
        if (org == null) {
            return null;
        }
        // 沿字段路径找到末级字段的基础资料实体
        String[] keys = field.split("\\.");
        EntityType entityType = MetadataServiceHelper.getDataEntityType(formId);
        String baseEntityId = null;
        // Each segment is looked up on the current entity type. An entry segment steps into the
        // entry's row type. A base-data segment records its base entity and steps into it. Any
        // other segment leaves the type unchanged. So for billentry.material.masterid,
        // baseEntityId ends as the base entity of the last base-data segment on the path.
        for (String key : keys) {
            IDataEntityProperty prop = entityType.findProperty(key);
            if (prop instanceof EntryProp) {
                entityType = ((EntryProp) prop).getItemType();
            } else if (prop instanceof BasedataProp) {
                baseEntityId = ((BasedataProp) prop).getBaseEntityId();
                entityType = MetadataServiceHelper.getDataEntityType(baseEntityId);
            }
        }
        // 组织可用的基础资料ID
        List<Long> dataIds = new ArrayList<>();
        // Only ids are fetched, under the base-data control filter for the bill's organization,
        // the same platform filter WarehouseHelper uses.
        for (DynamicObject row : QueryServiceHelper.query(baseEntityId, "id",
                BaseDataServiceHelper.getBaseDataFilter(baseEntityId, (Long) org.getPkValue()).toArray())) {
            dataIds.add(row.getLong("id"));
        }
        // The filter names only the last segment, for example masterid in [ids]. An organization
        // with no usable data gives an empty in-list.
        return new QFilter(keys[keys.length - 1], QCP.in, dataIds);
    }
}
