/*
 * Serializable base for result items that carry an ID, a code and a name, all as strings. The
 * customer, location, material and project result items extend it and add their own fields.
 */
package kd.scmc.im.webapi.model;

import java.io.Serializable;

/**
 * 含 ID、编码、名称的数据项基类
 */
public class NamedItem implements Serializable {

    /** 序列化版本号 */
    private static final long serialVersionUID = 1L;

    /** ID */
    private String id;

    /** 编码 */
    private String number;

    /** 名称 */
    private String name;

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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
