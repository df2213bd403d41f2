package kd.scmc.im.webapi.model;

/**
 * 销售出库单 - 项目查询参数
 */
public class SaleOutBillProjectQueryDTO extends OrgPageQueryDTO {

    /** 序列化版本号 */
    private static final long serialVersionUID = 1L;
}
