/*
 * Page of sale-out bills, each a header Item holding a list of EntryItem detail rows. Headers
 * carry ID and display-name pairs for organization, customer, operator group, operator and
 * business type. Entry rows carry the same kind of pairs for material, warehouse, location,
 * project and WBS. Unlike the other page results, neither item class extends NamedItem; both
 * implement Serializable themselves. Construction and empty() follow the same pattern as the other
 * page results.
 */
package kd.scmc.im.webapi.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 销售出库单 - 单据列表分页结果
 */
public class SaleOutBillPageResult extends PageResult<SaleOutBillPageResult.Item> {

    /** 序列化版本号 */
    private static final long serialVersionUID = 1L;

    public SaleOutBillPageResult(int total, int pageNo, int pageSize, List<Item> list) {
        super(total, pageNo, pageSize, list);
    }

    /** 空结果 */
    public static SaleOutBillPageResult empty(int pageNo, int pageSize) {
        // A new list is created on each call, so no empty result shares its list with another.
        return new SaleOutBillPageResult(0, pageNo, pageSize, new ArrayList<>());
    }

    /** 单据头数据项 */
    public static class Item implements Serializable {

        /** 序列化版本号 */
        private static final long serialVersionUID = 1L;

        /** 单据ID */
        private String id;

        /** 单据编号 */
        private String billno;

        /** 单据状态 */
        private String billstatus;

        /** 库存组织ID */
        private String orgId;

        /** 库存组织名称 */
        private String orgName;

        /** 客户ID */
        private String customerId;

        /** 客户名称 */
        private String customerName;

        /** 库管组ID */
        private String operatorGroupId;

        /** 库管组名称 */
        private String operatorGroupName;

        /** 库管员ID */
        private String operatorId;

        /** 库管员名称 */
        private String operatorName;

        /** 业务类型ID */
        private String bizTypeId;

        /** 业务类型名称 */
        private String bizTypeName;

        /** 单据体明细 */
        private List<EntryItem> entries = new ArrayList<>();

        /**
         * The bill ID is held as a string, like the IDs in the query DTOs.
         */
        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        /**
         * The bill number is separate from id. SaleOutBillQueryDTO.number holds bill-number text
         * of the same kind.
         */
        public String getBillno() {
            return billno;
        }

        public void setBillno(String billno) {
            this.billno = billno;
        }

        /**
         * The bill status is kept as a plain string, with no check on its value.
         */
        public String getBillstatus() {
            return billstatus;
        }

        public void setBillstatus(String billstatus) {
            this.billstatus = billstatus;
        }

        /**
         * orgId and orgName are set separately, and nothing keeps the name in step with the ID.
         * The same holds for every ID and name pair in this class.
         */
        public String getOrgId() {
            return orgId;
        }

        public void setOrgId(String orgId) {
            this.orgId = orgId;
        }

        public String getOrgName() {
            return orgName;
        }

        public void setOrgName(String orgName) {
            this.orgName = orgName;
        }

        public String getCustomerId() {
            return customerId;
        }

        public void setCustomerId(String customerId) {
            this.customerId = customerId;
        }

        public String getCustomerName() {
            return customerName;
        }

        public void setCustomerName(String customerName) {
            this.customerName = customerName;
        }

        /**
         * The operator group and operator are separate pairs. Setting one does not set or check
         * the other.
         */
        public String getOperatorGroupId() {
            return operatorGroupId;
        }

        public void setOperatorGroupId(String operatorGroupId) {
            this.operatorGroupId = operatorGroupId;
        }

        public String getOperatorGroupName() {
            return operatorGroupName;
        }

        public void setOperatorGroupName(String operatorGroupName) {
            this.operatorGroupName = operatorGroupName;
        }

        public String getOperatorId() {
            return operatorId;
        }

        public void setOperatorId(String operatorId) {
            this.operatorId = operatorId;
        }

        public String getOperatorName() {
            return operatorName;
        }

        public void setOperatorName(String operatorName) {
            this.operatorName = operatorName;
        }

        /**
         * The business type is given here by ID and name, whereas SaleOutBillCustomerQueryDTO
         * takes a business type by code.
         */
        public String getBizTypeId() {
            return bizTypeId;
        }

        public void setBizTypeId(String bizTypeId) {
            this.bizTypeId = bizTypeId;
        }

        public String getBizTypeName() {
            return bizTypeName;
        }

        public void setBizTypeName(String bizTypeName) {
            this.bizTypeName = bizTypeName;
        }

        /**
         * Returns the live list, so callers can add entry rows directly. The list starts as an
         * empty ArrayList and is never null unless setEntries(null) is called.
         */
        public List<EntryItem> getEntries() {
            return entries;
        }

        /**
         * Replaces the whole list. The list passed in is stored as is, not copied.
         */
        public void setEntries(List<EntryItem> entries) {
            this.entries = entries;
        }
    }

    /** 单据体明细 */
    public static class EntryItem implements Serializable {

        /** 序列化版本号 */
        private static final long serialVersionUID = 1L;

        /** 分录ID */
        private String entryId;

        /** 物料ID */
        private String materialId;

        /** 物料编码 */
        private String materialNumber;

        /** 物料名称 */
        private String materialName;

        /** 仓库ID */
        private String warehouseId;

        /** 仓库名称 */
        private String warehouseName;

        /** 仓位ID */
        private String locationId;

        /** 仓位名称 */
        private String locationName;

        /** 项目ID */
        private String projectId;

        /** 项目名称 */
        private String projectName;

        /** WBS ID */
        private String wbsId;

        /** WBS 名称 */
        private String wbsName;

        /**
         * The entry ID identifies one detail row and is separate from the header's id.
         */
        public String getEntryId() {
            return entryId;
        }

        public void setEntryId(String entryId) {
            this.entryId = entryId;
        }

        /**
         * The material ID, code and name are three independent strings that the code filling them
         * must keep consistent.
         */
        public String getMaterialId() {
            return materialId;
        }

        public void setMaterialId(String materialId) {
            this.materialId = materialId;
        }

        public String getMaterialNumber() {
            return materialNumber;
        }

        public void setMaterialNumber(String materialNumber) {
            this.materialNumber = materialNumber;
        }

        public String getMaterialName() {
            return materialName;
        }

        public void setMaterialName(String materialName) {
            this.materialName = materialName;
        }

        /**
         * The warehouse and location pairs are set independently. Nothing here checks that a
         * location belongs to the warehouse.
         */
        public String getWarehouseId() {
            return warehouseId;
        }

        public void setWarehouseId(String warehouseId) {
            this.warehouseId = warehouseId;
        }

        public String getWarehouseName() {
            return warehouseName;
        }

        public void setWarehouseName(String warehouseName) {
            this.warehouseName = warehouseName;
        }

        public String getLocationId() {
            return locationId;
        }

        public void setLocationId(String locationId) {
            this.locationId = locationId;
        }

        public String getLocationName() {
            return locationName;
        }

        public void setLocationName(String locationName) {
            this.locationName = locationName;
        }

        /**
         * The project ID and name pair matches the project items returned in
         * SaleOutBillProjectPageResult.
         */
        public String getProjectId() {
            return projectId;
        }

        public void setProjectId(String projectId) {
            this.projectId = projectId;
        }

        public String getProjectName() {
            return projectName;
        }

        public void setProjectName(String projectName) {
            this.projectName = projectName;
        }

        /**
         * The WBS ID and name pair is kept alongside the project pair. Each can be set without the
         * other.
         */
        public String getWbsId() {
            return wbsId;
        }

        public void setWbsId(String wbsId) {
            this.wbsId = wbsId;
        }

        public String getWbsName() {
            return wbsName;
        }

        public void setWbsName(String wbsName) {
            this.wbsName = wbsName;
        }
    }
}
