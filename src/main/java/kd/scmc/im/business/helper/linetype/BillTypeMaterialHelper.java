/*
 * Turns a line type's business attribute into a material filter. The line type is loaded from
 * cache by its ID, and its serviceattribute value becomes an equality filter on serviceattribute.
 */
package kd.scmc.im.business.helper.linetype;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 行类型物料过滤工具类
 */
public class BillTypeMaterialHelper {

    /** 行类型实体 */
    private static final String ENTITY_LINETYPE = "bd_linetype";

    /**
     * 按行类型的业务属性构建物料过滤条件，过滤值为业务属性ID
     *
     * @param billTypeId    单据类型ID
     * @param bizTypeId     业务类型ID
     * @param lineTypeId    行类型ID
     * @param isMaterialF7  是否物料选择
     * @return 过滤条件；行类型不存在或未设置业务属性时返回 null
     */
    public static QFilter[] getQFilterByLineType(Long billTypeId, Long bizTypeId, Long lineTypeId, boolean isMaterialF7) {
        DynamicObject lineType = BusinessDataServiceHelper.loadSingleFromCache(lineTypeId, ENTITY_LINETYPE);
        // A line type ID that does not resolve gives null, meaning no restriction.
        if (lineType == null) {
            return null;
        }
        long serviceAttributeId = lineType.getLong("serviceattribute");
        // A serviceattribute of 0 means none is set, so null is returned and no restriction
        // applies.
        if (serviceAttributeId == 0L) {
            return null;
        }
        // The result is a single-element array; for example, attribute 42 yields serviceattribute
        // = 42.
        return new QFilter("serviceattribute", QCP.equals, serviceAttributeId).toArray();
    }
}
