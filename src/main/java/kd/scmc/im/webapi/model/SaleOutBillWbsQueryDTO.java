/*
 * Query parameters for paging WBS entries of a sale-out bill: the org-scoped paging fields plus an
 * optional project number that narrows the list to one project.
 */
package kd.scmc.im.webapi.model;

/**
 * 销售出库单 - WBS 查询参数
 */
public class SaleOutBillWbsQueryDTO extends OrgPageQueryDTO {

    /** 序列化版本号 */
    private static final long serialVersionUID = 1L;

    /** 项目编码 */
    private String projectNumber;

    public String getProjectNumber() {
        return projectNumber;
    }

    public void setProjectNumber(String projectNumber) {
        this.projectNumber = projectNumber;
    }
}
