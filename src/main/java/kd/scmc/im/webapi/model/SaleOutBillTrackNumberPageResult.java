/*
 * Page of track-number items, built through the constructor or empty() like the other page
 * results. Its Item implements Serializable directly instead of extending NamedItem, so it
 * declares its own id and number and has no name field. It adds group, description, source-bill,
 * tracking-status and data-status fields.
 */
package kd.scmc.im.webapi.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 销售出库单 - 跟踪号分页结果
 */
public class SaleOutBillTrackNumberPageResult extends PageResult<SaleOutBillTrackNumberPageResult.Item> {

    /** 序列化版本号 */
    private static final long serialVersionUID = 1L;

    public SaleOutBillTrackNumberPageResult(int total, int pageNo, int pageSize, List<Item> list) {
        super(total, pageNo, pageSize, list);
    }

    /** 空结果 */
    public static SaleOutBillTrackNumberPageResult empty(int pageNo, int pageSize) {
        // A new list is created on each call, so callers may add to it safely without touching
        // other results.
        return new SaleOutBillTrackNumberPageResult(0, pageNo, pageSize, new ArrayList<>());
    }

    /** 跟踪号数据项 */
    public static class Item implements Serializable {

        /** 序列化版本号 */
        private static final long serialVersionUID = 1L;

        /** 跟踪号ID */
        private String id;

        /** 跟踪号编码 */
        private String number;

        /** 跟踪号分组ID */
        private String tracknumberGroupId;

        /** 跟踪号分组名称 */
        private String tracknumberGroupName;

        /** 描述 */
        private String description;

        /** 来源单据类型 */
        private String sourceBillType;

        /** 来源单据编号 */
        private String sourceBillNo;

        /** 来源单据行号 */
        private Object sourceBillEntrySeq;

        /** 跟踪状态 */
        private String trackStatus;

        /** 数据状态 */
        private String status;

        /**
         * id and number are declared here rather than inherited. Code written against NamedItem
         * therefore cannot take this Item.
         */
        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }

        /**
         * The group ID and name pair is set separately, and nothing keeps the two in step.
         */
        public String getTracknumberGroupId() {
            return tracknumberGroupId;
        }

        public void setTracknumberGroupId(String tracknumberGroupId) {
            this.tracknumberGroupId = tracknumberGroupId;
        }

        public String getTracknumberGroupName() {
            return tracknumberGroupName;
        }

        public void setTracknumberGroupName(String tracknumberGroupName) {
            this.tracknumberGroupName = tracknumberGroupName;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        /**
         * The source bill type, bill number and row sequence together point to the bill line a
         * track number came from. Each can be set alone.
         */
        public String getSourceBillType() {
            return sourceBillType;
        }

        public void setSourceBillType(String sourceBillType) {
            this.sourceBillType = sourceBillType;
        }

        public String getSourceBillNo() {
            return sourceBillNo;
        }

        public void setSourceBillNo(String sourceBillNo) {
            this.sourceBillNo = sourceBillNo;
        }

        /**
         * The row sequence is typed Object, so any value can be stored in it. A reader must check
         * its runtime type before treating it as a number or a string.
         */
        public Object getSourceBillEntrySeq() {
            return sourceBillEntrySeq;
        }

        public void setSourceBillEntrySeq(Object sourceBillEntrySeq) {
            this.sourceBillEntrySeq = sourceBillEntrySeq;
        }

        /**
         * The tracking status and the data status are separate strings. Changing one leaves the
         * other as it was.
         */
        public String getTrackStatus() {
            return trackStatus;
        }

        public void setTrackStatus(String trackStatus) {
            this.trackStatus = trackStatus;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }
    }
}
