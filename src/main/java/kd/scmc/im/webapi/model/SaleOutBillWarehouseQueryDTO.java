package kd.scmc.im.webapi.model;

/**
 * 销售出库单 - 仓库查询参数
 */
public class SaleOutBillWarehouseQueryDTO extends OrgPageQueryDTO {

    /** 序列化版本号 */
    private static final long serialVersionUID = 1L;
}
