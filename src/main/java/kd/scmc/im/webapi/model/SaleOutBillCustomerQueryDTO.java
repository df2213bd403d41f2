/*
 * Customer query parameters: organization, keyword and paging from the parent classes, plus a
 * business type identified by its code rather than its ID.
 */
package kd.scmc.im.webapi.model;

/**
 * 销售出库单 - 客户查询参数
 */
public class SaleOutBillCustomerQueryDTO extends OrgPageQueryDTO {

    /** 序列化版本号 */
    private static final long serialVersionUID = 1L;

    /** 业务类型编码 */
    private String bizTypeNumber;

    public String getBizTypeNumber() {
        return bizTypeNumber;
    }

    public void setBizTypeNumber(String bizTypeNumber) {
        this.bizTypeNumber = bizTypeNumber;
    }
}
