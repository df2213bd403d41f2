/*
 * Serializable paging parameters shared by every query DTO. pageNo and pageSize are boxed
 * Integers, so an unset value stays null rather than defaulting to 0.
 */
package kd.scmc.im.webapi.model;

import java.io.Serializable;

/**
 * 分页查询参数基类
 */
public class PageQueryDTO implements Serializable {

    /** 序列化版本号 */
    private static final long serialVersionUID = 1L;

    /** 页码，从1开始 */
    private Integer pageNo;

    /** 每页条数 */
    private Integer pageSize;

    public Integer getPageNo() {
        return pageNo;
    }

    public void setPageNo(Integer pageNo) {
        this.pageNo = pageNo;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public void setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
    }
}
