// Stand-in for the platform's entity metadata (stubs/): the fields of an entity or of one of its entries.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.FieldProp;

public class EntityType {

    private final String name;
    private final String table;
    private final Map<String, FieldProp> fields = new LinkedHashMap<>();

    public EntityType(String name, String table, Map<String, String> fieldTypes) {
        this.name = name;
        this.table = table;
        fieldTypes.forEach((key, type) -> fields.put(key, FieldProp.of(key, type)));
    }

    public String getName() {
        return name;
    }

    public String getTable() {
        return table;
    }

    public Map<String, FieldProp> getFields() {
        return fields;
    }

    public IDataEntityProperty findProperty(String name) {
        return fields.get(name);
    }
}
