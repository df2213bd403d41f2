// Stand-in for the platform's entity metadata (stubs/): a field read from the entity schema.
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FieldProp implements IDataEntityProperty {

    private final String name;
    /** text, integer, long, decimal, boolean, date, datetime, basedata, flex, combo or mulbasedata */
    private final String type;
    /** the entity that basedata, flex and mulbasedata fields point to */
    private final String refEntity;
    /** the own table of a mulbasedata field */
    private final String table;

    public FieldProp(String name, String type, String refEntity, String table) {
        this.name = name;
        this.type = type;
        this.refEntity = refEntity;
        this.table = table;
    }

    /** Builds the property of a schema type such as "decimal" or "basedata:bd_material". */
    public static FieldProp of(String name, String typeText) {
        String[] parts = typeText.split(":");
        String ref = parts.length > 1 ? parts[1] : null;
        switch (parts[0]) {
            case "basedata":
                return new BasedataProp(name, parts[0], ref);
            case "flex":
                return new FlexProp(name, ref);
            case "date":
                return new DateProp(name);
            case "datetime":
                return new DateTimeProp(name, parts[0]);
            default:
                return new FieldProp(name, parts[0], ref, parts.length > 2 ? parts[2] : null);
        }
    }

    @Override
    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public String getTable() {
        return table;
    }

    public boolean isReference() {
        return refEntity != null && table == null;
    }

    /** The H2 column type, or null when the field keeps its values in a table of its own. */
    public String getSqlType() {
        switch (type) {
            case "integer":
                return "INT DEFAULT 0";
            case "long":
            case "basedata":
            case "flex":
                return "BIGINT DEFAULT 0";
            case "decimal":
                return "DECIMAL(23,10) DEFAULT 0";
            case "boolean":
                return "BOOLEAN DEFAULT FALSE";
            case "date":
            case "datetime":
                return "TIMESTAMP";
            case "mulbasedata":
                return null;
            default:
                return "VARCHAR";
        }
    }

    /** The value of a new object. */
    public Object getDefaultValue() {
        switch (type) {
            case "integer":
                return 0;
            case "long":
                return 0L;
            case "decimal":
                return BigDecimal.ZERO;
            case "boolean":
                return Boolean.FALSE;
            default:
                return null;
        }
    }
}
