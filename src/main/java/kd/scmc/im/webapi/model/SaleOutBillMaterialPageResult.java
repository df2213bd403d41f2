/*
 * Page of material stock items, built through the constructor or empty() like the other page
 * results. Each Item keeps NamedItem's ID, code and name alongside a separate master ID, code and
 * name, plus the material type and usage status, all as strings.
 */
package kd.scmc.im.webapi.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 销售出库单 - 物料库存信息分页结果
 */
public class SaleOutBillMaterialPageResult extends PageResult<SaleOutBillMaterialPageResult.Item> {

    /** 序列化版本号 */
    private static final long serialVersionUID = 1L;

    public SaleOutBillMaterialPageResult(int total, int pageNo, int pageSize, List<Item> list) {
        super(total, pageNo, pageSize, list);
    }

    /** 空结果 */
    public static SaleOutBillMaterialPageResult empty(int pageNo, int pageSize) {
        // A new list is created on each call, so returned empty pages never share a list.
        return new SaleOutBillMaterialPageResult(0, pageNo, pageSize, new ArrayList<>());
    }

    /** 物料库存信息数据项 */
    public static class Item extends NamedItem {

        /** 序列化版本号 */
        private static final long serialVersionUID = 1L;

        /** 物料ID */
        private String masterId;

        /** 物料编码 */
        private String masterNumber;

        /** 物料名称 */
        private String masterName;

        /** 物料类型 */
        private String materialType;

        /** 物料使用状态 */
        private String enable;

        /**
         * The master fields are independent of the inherited id, number and name. Filling one set
         * leaves the other null unless it is filled too.
         */
        public String getMasterId() {
            return masterId;
        }

        public void setMasterId(String masterId) {
            this.masterId = masterId;
        }

        public String getMasterNumber() {
            return masterNumber;
        }

        public void setMasterNumber(String masterNumber) {
            this.masterNumber = masterNumber;
        }

        public String getMasterName() {
            return masterName;
        }

        public void setMasterName(String masterName) {
            this.masterName = masterName;
        }

        /**
         * The material type is a string, matching the string values BizTypeHelper returns for
         * bd_material.materialtype.
         */
        public String getMaterialType() {
            return materialType;
        }

        public void setMaterialType(String materialType) {
            this.materialType = materialType;
        }

        public String getEnable() {
            return enable;
        }

        public void setEnable(String enable) {
            this.enable = enable;
        }
    }
}
