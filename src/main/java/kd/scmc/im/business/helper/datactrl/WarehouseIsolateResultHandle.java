/*
 * Applies warehouse-keeper isolation to the warehouses created by the given organizations. If any
 * of those warehouses has a keeper set, the current user sees only the warehouses where they are a
 * keeper. The result follows the contract InvBizDataCtrlHelper reads: null means no isolation, and
 * {-1} means nothing is visible.
 */
package kd.scmc.im.business.helper.datactrl;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 仓库库管员数据隔离：仓库设置了库管员时，只有库管员可见
 */
public class WarehouseIsolateResultHandle implements DataCtrlSchemeResultHandle {

    /** 仓库实体 */
    private static final String ENTITY_WAREHOUSE = "bd_warehouse";

    @Override
    public Set<Long> getDataByUser(List<Long> orgIds, String formId, String ctrlField) {
        long userId = RequestContext.get().getCurrUserId();
        boolean hasKeeper = false;
        Set<Long> warehouseIds = new HashSet<>();
        // 组织下仓库的库管员（一个库管员一行）
        for (DynamicObject row : QueryServiceHelper.query(ENTITY_WAREHOUSE, "id,keeperentry.keeper keeper",
                new QFilter("createorg", QCP.in, orgIds).toArray())) {
            // The query returns one row per keeper entry, so a warehouse with three keepers
            // appears three times, and the HashSet drops the repeated IDs. A keeper of 0 is
            // treated as unset and neither enables isolation nor grants access.
            long keeper = row.getLong("keeper");
            if (keeper != 0L) {
                hasKeeper = true;
                if (keeper == userId) {
                    warehouseIds.add(row.getLong("id"));
                }
            }
        }
        // 未设置库管员：不隔离
        if (!hasKeeper) {
            return null;
        }
        // The value {-1} marks the case where keepers exist but none of them is the current user,
        // as the interface contract describes.
        return warehouseIds.isEmpty() ? Collections.singleton(-1L) : warehouseIds;
    }
}
