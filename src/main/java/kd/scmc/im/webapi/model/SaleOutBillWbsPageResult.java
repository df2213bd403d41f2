/*
 * Page of WBS entries for a sale-out bill, built on the generic page result; each item is a
 * NamedItem that also carries the id, number and name of the project it belongs to.
 */
package kd.scmc.im.webapi.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 销售出库单 - WBS 分页结果
 */
public class SaleOutBillWbsPageResult extends PageResult<SaleOutBillWbsPageResult.Item> {

    /** 序列化版本号 */
    private static final long serialVersionUID = 1L;

    public SaleOutBillWbsPageResult(int total, int pageNo, int pageSize, List<Item> list) {
        super(total, pageNo, pageSize, list);
    }

    /** 空结果 */
    public static SaleOutBillWbsPageResult empty(int pageNo, int pageSize) {
        // Reports a total of zero with an empty ArrayList and keeps the requested page number and
        // size.
        return new SaleOutBillWbsPageResult(0, pageNo, pageSize, new ArrayList<>());
    }

    /** WBS 数据项 */
    public static class Item extends NamedItem {

        /** 序列化版本号 */
        private static final long serialVersionUID = 1L;

        /** 项目ID */
        private String projectId;

        /** 项目编码 */
        private String projectNumber;

        /** 项目名称 */
        private String projectName;

        /**
         * The project id is held as a String, as the query DTOs also take their ids as strings.
         */
        public String getProjectId() {
            return projectId;
        }

        public void setProjectId(String projectId) {
            this.projectId = projectId;
        }

        public String getProjectNumber() {
            return projectNumber;
        }

        public void setProjectNumber(String projectNumber) {
            this.projectNumber = projectNumber;
        }

        public String getProjectName() {
            return projectName;
        }

        public void setProjectName(String projectName) {
            this.projectName = projectName;
        }
    }
}
