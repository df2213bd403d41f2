/*
 * Location query parameters. The class extends PageQueryDTO directly rather than OrgPageQueryDTO,
 * so it is scoped by a warehouse ID instead of an organization. It declares its own name-or-code
 * keyword.
 */
package kd.scmc.im.webapi.model;

/**
 * 销售出库单 - 仓位查询参数
 */
public class SaleOutBillLocationQueryDTO extends PageQueryDTO {

    /** 序列化版本号 */
    private static final long serialVersionUID = 1L;

    /** 仓库ID */
    private String warehouseId;

    /** 名称或编码关键字 */
    private String nameOrNumber;

    public String getWarehouseId() {
        return warehouseId;
    }

    public void setWarehouseId(String warehouseId) {
        this.warehouseId = warehouseId;
    }

    public String getNameOrNumber() {
        return nameOrNumber;
    }

    public void setNameOrNumber(String nameOrNumber) {
        this.nameOrNumber = nameOrNumber;
    }
}
