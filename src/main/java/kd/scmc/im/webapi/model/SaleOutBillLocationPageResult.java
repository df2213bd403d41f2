/*
 * Page of storage-location items. The constructor forwards to PageResult, and empty() gives a
 * zero-total page with the requested paging and a list of its own. Each Item adds a data status
 * and a usage status to NamedItem's fields.
 */
package kd.scmc.im.webapi.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 销售出库单 - 仓位分页结果
 */
public class SaleOutBillLocationPageResult extends PageResult<SaleOutBillLocationPageResult.Item> {

    /** 序列化版本号 */
    private static final long serialVersionUID = 1L;

    public SaleOutBillLocationPageResult(int total, int pageNo, int pageSize, List<Item> list) {
        super(total, pageNo, pageSize, list);
    }

    /** 空结果 */
    public static SaleOutBillLocationPageResult empty(int pageNo, int pageSize) {
        // A new list is created on each call, so callers may add to it without affecting other
        // empty results.
        return new SaleOutBillLocationPageResult(0, pageNo, pageSize, new ArrayList<>());
    }

    /** 仓位数据项 */
    public static class Item extends NamedItem {

        /** 序列化版本号 */
        private static final long serialVersionUID = 1L;

        /** 数据状态 */
        private String status;

        /** 使用状态 */
        private String enable;

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        /**
         * The usage status is a string, not a boolean, so it holds whatever status value the code
         * that fills it supplies.
         */
        public String getEnable() {
            return enable;
        }

        public void setEnable(String enable) {
            this.enable = enable;
        }
    }
}
