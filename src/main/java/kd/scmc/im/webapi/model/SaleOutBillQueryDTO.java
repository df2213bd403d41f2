/*
 * Bill-list query parameters: paging from PageQueryDTO plus optional filters for organization,
 * operator group, operator, customer, warehouse, material and bill number. Every filter is a
 * nullable string, so an unset filter is null rather than empty. The class extends PageQueryDTO
 * rather than OrgPageQueryDTO and declares its own orgId.
 */
package kd.scmc.im.webapi.model;

/**
 * 销售出库单 - 单据列表查询参数
 */
public class SaleOutBillQueryDTO extends PageQueryDTO {

    /** 序列化版本号 */
    private static final long serialVersionUID = 1L;

    /** 库存组织ID */
    private String orgId;

    /** 库管组ID */
    private String operatorGroupId;

    /** 库管员ID */
    private String operatorId;

    /** 客户ID */
    private String customerId;

    /** 仓库ID */
    private String warehouseId;

    /** 物料ID */
    private String materialId;

    /** 单据编号（模糊匹配） */
    private String number;

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public String getOperatorGroupId() {
        return operatorGroupId;
    }

    public void setOperatorGroupId(String operatorGroupId) {
        this.operatorGroupId = operatorGroupId;
    }

    public String getOperatorId() {
        return operatorId;
    }

    public void setOperatorId(String operatorId) {
        this.operatorId = operatorId;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    /**
     * These names match the warehouseId and materialId fields of EntryItem in
     * SaleOutBillPageResult.
     */
    public String getWarehouseId() {
        return warehouseId;
    }

    public void setWarehouseId(String warehouseId) {
        this.warehouseId = warehouseId;
    }

    public String getMaterialId() {
        return materialId;
    }

    public void setMaterialId(String materialId) {
        this.materialId = materialId;
    }

    /**
     * This holds bill-number text, unlike NamedItem.number, which is an item's code.
     */
    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
