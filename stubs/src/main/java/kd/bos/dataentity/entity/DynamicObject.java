// Stand-in for the platform's data object (stubs/): the values of one bill, base data row or entry row.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.FieldProp;

public class DynamicObject {

    /** null for the rows of a query */
    private final EntityType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(EntityType type) {
        this.type = type;
        if (type != null) {
            type.getFields().forEach((key, prop) -> values.put(key, prop.getDefaultValue()));
        }
        if (type instanceof MainEntityType) {
            ((MainEntityType) type).getEntries().forEach((key, entry) -> values.put(key, new DynamicObjectCollection(entry)));
        }
    }

    public EntityType getDataEntityType() {
        return type;
    }

    /** A field's value; a dotted path goes on through the base data objects it holds. */
    public Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0 || values.containsKey(path)) {
            return values.get(path);
        }
        Object head = values.get(path.substring(0, dot));
        return head instanceof DynamicObject ? ((DynamicObject) head).get(path.substring(dot + 1)) : null;
    }

    /** Sets a value; a base data field takes a DynamicObject or an id (0 clears it). */
    public void set(String key, Object value) {
        FieldProp prop = type == null ? null : type.getFields().get(key);
        if (prop != null && prop.isReference() && value instanceof Number) {
            long id = ((Number) value).longValue();
            value = id == 0L ? null : DB.loadReference(prop.getRefEntity(), id);
        }
        values.put(key, value);
    }

    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }

    public long getLong(String key) {
        Object value = get(key);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null ? 0L : value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
    }

    public BigDecimal getBigDecimal(String key) {
        Object value = get(key);
        return value == null || value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public Object getPkValue() {
        return values.get("id");
    }
}
