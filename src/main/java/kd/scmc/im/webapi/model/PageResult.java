/*
 * Immutable holder for one page of results. The total row count, page number, page size and item
 * list are set once by the constructor and are only read afterwards. Subclasses fix T to their own
 * item type and add an empty() factory.
 */
package kd.scmc.im.webapi.model;

import java.io.Serializable;
import java.util.List;

/**
 * 分页结果基类
 *
 * @param <T> 数据项类型
 */
public class PageResult<T> implements Serializable {

    /** 序列化版本号 */
    private static final long serialVersionUID = 1L;

    /** 总行数 */
    private final int total;

    /** 页码 */
    private final int pageNo;

    /** 每页条数 */
    private final int pageSize;

    /** 数据列表 */
    private final List<T> list;

    public PageResult(int total, int pageNo, int pageSize, List<T> list) {
        this.total = total;
        this.pageNo = pageNo;
        this.pageSize = pageSize;
        // The list is stored as passed, without a copy, so later changes the caller makes to it
        // show through getList.
        this.list = list;
    }

    public int getTotal() {
        return total;
    }

    public int getPageNo() {
        return pageNo;
    }

    public int getPageSize() {
        return pageSize;
    }

    public List<T> getList() {
        return list;
    }
}
