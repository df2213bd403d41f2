/*
 * Adds an organization ID and a name-or-code keyword to the paging parameters. The customer,
 * material and project query DTOs extend it. Both fields are strings and stay null until set.
 */
package kd.scmc.im.webapi.model;

/**
 * 按组织分页查询参数基类
 */
public class OrgPageQueryDTO extends PageQueryDTO {

    /** 序列化版本号 */
    private static final long serialVersionUID = 1L;

    /** 主业务组织ID */
    private String orgId;

    /** 名称或编码关键字 */
    private String nameOrNumber;

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public String getNameOrNumber() {
        return nameOrNumber;
    }

    public void setNameOrNumber(String nameOrNumber) {
        this.nameOrNumber = nameOrNumber;
    }
}
