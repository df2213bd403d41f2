/*
 * Page of customer items for the sale-out bill API. The constructor forwards to PageResult, and
 * empty() builds a zero-total page that keeps the requested page number and size. Each Item adds a
 * business-function string and a consignment flag to the ID, code and name from NamedItem.
 */
package kd.scmc.im.webapi.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 销售出库单 - 客户分页结果
 */
public class SaleOutBillCustomerPageResult extends PageResult<SaleOutBillCustomerPageResult.Item> {

    /** 序列化版本号 */
    private static final long serialVersionUID = 1L;

    public SaleOutBillCustomerPageResult(int total, int pageNo, int pageSize, List<Item> list) {
        super(total, pageNo, pageSize, list);
    }

    /** 空结果 */
    public static SaleOutBillCustomerPageResult empty(int pageNo, int pageSize) {
        // Creates a new mutable ArrayList on each call, so no empty instance is shared and callers
        // can still add to its list.
        return new SaleOutBillCustomerPageResult(0, pageNo, pageSize, new ArrayList<>());
    }

    /** 客户数据项 */
    public static class Item extends NamedItem {

        /** 序列化版本号 */
        private static final long serialVersionUID = 1L;

        /** 业务职能 */
        private String bizfunction;

        /** 是否寄售 */
        private Boolean consignment;

        public String getBizfunction() {
            return bizfunction;
        }

        public void setBizfunction(String bizfunction) {
            this.bizfunction = bizfunction;
        }

        /**
         * The flag is a boxed Boolean, so null means it was never set, which is distinct from
         * false.
         */
        public Boolean getConsignment() {
            return consignment;
        }

        public void setConsignment(Boolean consignment) {
            this.consignment = consignment;
        }
    }
}
