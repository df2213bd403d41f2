package kd.scmc.im.business.helper.datactrl;

import java.util.List;
import java.util.Set;

/**
 * 数据隔离方案结果处理器
 */
public interface DataCtrlSchemeResultHandle {

    /**
     * 获取当前用户在指定组织下可见的数据ID
     *
     * @param orgIds    组织ID集合
     * @param formId    业务单据标识
     * @param ctrlField 隔离字段
     * @return 可见数据ID集合；不做隔离时返回 null，全部不可见时返回 {-1}
     */
    Set<Long> getDataByUser(List<Long> orgIds, String formId, String ctrlField);
}
