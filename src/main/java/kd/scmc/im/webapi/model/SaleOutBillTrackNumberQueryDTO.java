/*
 * Query parameters for paging sale-out bill track numbers: the inherited paging fields plus one
 * number filter.
 */
package kd.scmc.im.webapi.model;

/**
 * 销售出库单 - 跟踪号查询参数
 */
public class SaleOutBillTrackNumberQueryDTO extends PageQueryDTO {

    /** 序列化版本号 */
    private static final long serialVersionUID = 1L;

    /** 跟踪号编码（模糊匹配） */
    private String number;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
