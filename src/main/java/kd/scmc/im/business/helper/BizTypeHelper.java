/*
 * Maps a business category to the material types it allows: only the category held in
 * BIZCATEGORY_BZ yields a one-element list, and any other value, null included, yields an empty
 * list meaning no limit.
 */
package kd.scmc.im.business.helper;

import java.util.Collections;
import java.util.List;

/**
 * 业务类型工具类
 */
public class BizTypeHelper {

    /** 业务类别：标准业务 */
    private static final String BIZCATEGORY_BZ = "BZ";

    /** 物料类型：物资 */
    private static final String MATERIALTYPE_STOCK = "1";

    /**
     * 获取业务类别允许的物料类型（bd_material.materialtype）
     *
     * @param bizCategory 业务类别
     * @return 物料类型集合；为空表示不限物料类型
     */
    public static List<String> getMaterialQFilterByBizCategory(String bizCategory) {
        // The constant is on the left so that a null bizCategory falls through to the empty list
        // instead of throwing.
        if (BIZCATEGORY_BZ.equals(bizCategory)) {
            return Collections.singletonList(MATERIALTYPE_STOCK);
        }
        return Collections.emptyList();
    }
}
