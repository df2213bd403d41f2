/*
 * Material query parameters: organization, keyword and paging from the parent classes, plus
 * business type, bill type and line type IDs, all as strings.
 * BillTypeMaterialHelper.getQFilterByLineType takes these three IDs as Long values.
 */
package kd.scmc.im.webapi.model;

/**
 * 销售出库单 - 物料查询参数
 */
public class SaleOutBillMaterialQueryDTO extends OrgPageQueryDTO {

    /** 序列化版本号 */
    private static final long serialVersionUID = 1L;

    /** 业务类型ID */
    private String bizTypeId;

    /** 单据类型ID */
    private String billTypeId;

    /** 行类型ID */
    private String lineTypeId;

    public String getBizTypeId() {
        return bizTypeId;
    }

    public void setBizTypeId(String bizTypeId) {
        this.bizTypeId = bizTypeId;
    }

    public String getBillTypeId() {
        return billTypeId;
    }

    public void setBillTypeId(String billTypeId) {
        this.billTypeId = billTypeId;
    }

    public String getLineTypeId() {
        return lineTypeId;
    }

    public void setLineTypeId(String lineTypeId) {
        this.lineTypeId = lineTypeId;
    }
}
