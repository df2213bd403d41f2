/*
 * Collects the IDs of every bd_warehouse record an organization may use. It queries only the id
 * field under the platform's base-data control filter for that organization, then copies each
 * row's id into an array.
 */
package kd.scmc.im.business.helper;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 仓库工具类
 */
public class WarehouseHelper {

    /** 仓库实体 */
    private static final String ENTITY_WAREHOUSE = "bd_warehouse";

    /**
     * 获取组织可用的全部仓库ID（按基础资料组织管控）
     *
     * @param orgId 组织ID
     * @return 仓库ID数组，没有可用仓库时为空数组
     */
    public static Long[] getAllWarehouseIDs(long orgId) {
        DynamicObjectCollection warehouses = QueryServiceHelper.query(ENTITY_WAREHOUSE, "id",
                BaseDataServiceHelper.getBaseDataFilter(ENTITY_WAREHOUSE, orgId).toArray());
        // The array is sized from the query result, so an organization with no usable warehouses
        // gets a zero-length array rather than null.
        Long[] warehouseIds = new Long[warehouses.size()];
        for (int i = 0; i < warehouseIds.length; i++) {
            warehouseIds[i] = warehouses.get(i).getLong("id");
        }
        return warehouseIds;
    }
}
