/*
 * Page of project items, built through the constructor or empty() like the other page results.
 * Each Item adds a project group's ID, code and name to the project's own ID, code and name from
 * NamedItem.
 */
package kd.scmc.im.webapi.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 销售出库单 - 项目分页结果
 */
public class SaleOutBillProjectPageResult extends PageResult<SaleOutBillProjectPageResult.Item> {

    /** 序列化版本号 */
    private static final long serialVersionUID = 1L;

    public SaleOutBillProjectPageResult(int total, int pageNo, int pageSize, List<Item> list) {
        super(total, pageNo, pageSize, list);
    }

    /** 空结果 */
    public static SaleOutBillProjectPageResult empty(int pageNo, int pageSize) {
        // A new list is created on each call, so returned empty pages never share state.
        return new SaleOutBillProjectPageResult(0, pageNo, pageSize, new ArrayList<>());
    }

    /** 项目数据项 */
    public static class Item extends NamedItem {

        /** 序列化版本号 */
        private static final long serialVersionUID = 1L;

        /** 项目分组ID */
        private String groupId;

        /** 项目分组编码 */
        private String groupNumber;

        /** 项目分组名称 */
        private String groupName;

        /**
         * The group fields describe the project's group. They are independent of the inherited
         * fields and stay null until set.
         */
        public String getGroupId() {
            return groupId;
        }

        public void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        public String getGroupNumber() {
            return groupNumber;
        }

        public void setGroupNumber(String groupNumber) {
            this.groupNumber = groupNumber;
        }

        public String getGroupName() {
            return groupName;
        }

        public void setGroupName(String groupName) {
            this.groupName = groupName;
        }
    }
}
