/*
 * Page of warehouses for a sale-out bill: the generic page result fixed to an item type that adds
 * nothing to NamedItem, with a factory for an empty page.
 */
package kd.scmc.im.webapi.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 销售出库单 - 仓库分页结果
 */
public class SaleOutBillWarehousePageResult extends PageResult<SaleOutBillWarehousePageResult.Item> {

    /** 序列化版本号 */
    private static final long serialVersionUID = 1L;

    public SaleOutBillWarehousePageResult(int total, int pageNo, int pageSize, List<Item> list) {
        super(total, pageNo, pageSize, list);
    }

    /** 空结果 */
    public static SaleOutBillWarehousePageResult empty(int pageNo, int pageSize) {
        // Total zero and a new ArrayList, so the list can still be added to.
        return new SaleOutBillWarehousePageResult(0, pageNo, pageSize, new ArrayList<>());
    }

    /** 仓库数据项 */
    public static class Item extends NamedItem {

        /** 序列化版本号 */
        private static final long serialVersionUID = 1L;
    }
}
