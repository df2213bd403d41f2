// Stand-in for the platform's database layer (stubs/): an in-memory H2 database whose tables come from the
// entity schema (t_<entity>: fid plus f<field>; entries t_<entity>_<entry>: fentryid, fid, fseq, f<field>;
// multi-value base data in the table the schema names: fid, fbasedataid), with the loading and saving of
// DynamicObjects. The connection of an open TX is used while it lasts.
package kd.bos.db;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.FieldProp;

/**
 * Query and update take no database route and run every statement on one in-memory H2 database
 * built from the entity schema, where the platform's DB chooses the database by route.
 */
public final class DB {

    private static final String URL = "jdbc:h2:mem:scmc;DB_CLOSE_DELAY=-1";
    private static final ThreadLocal<Connection> TX_CONNECTION = new ThreadLocal<>();
    /** New ids start above those of the seed data. */
    private static final AtomicLong IDS = new AtomicLong(100000000L);

    public interface Work<T> {
        T run(Connection connection) throws SQLException;
    }

    static {
        execute(c -> {
            try (Statement st = c.createStatement()) {
                for (MainEntityType type : EntityMetadataCache.getAll()) {
                    st.execute(createTable(type, "fid BIGINT PRIMARY KEY"));
                    for (EntryType entry : type.getEntries().values()) {
                        st.execute(createTable(entry, "fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT"));
                    }
                    for (FieldProp prop : type.getFields().values()) {
                        if (prop.getTable() != null) {
                            st.execute("CREATE TABLE IF NOT EXISTS " + prop.getTable() + " (fid BIGINT, fbasedataid BIGINT)");
                        }
                    }
                }
            }
            return null;
        });
    }

    private DB() {
    }

    private static String createTable(EntityType type, String keys) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(type.getTable()).append(" (").append(keys);
        for (FieldProp prop : type.getFields().values()) {
            if (prop.getSqlType() != null) {
                sql.append(", f").append(prop.getName()).append(' ').append(prop.getSqlType());
            }
        }
        return sql.append(')').toString();
    }

    public static long nextId() {
        return IDS.incrementAndGet();
    }

    /** Runs the work on the open TX's connection, or on a connection of its own. */
    public static <T> T execute(Work<T> work) {
        try {
            Connection tx = TX_CONNECTION.get();
            if (tx != null) {
                return work.run(tx);
            }
            try (Connection c = open()) {
                return work.run(c);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static Connection open() throws SQLException {
        return DriverManager.getConnection(URL);
    }

    /** Makes the connection the one that execute uses on this thread, and answers the one it replaces. */
    public static Connection bind(Connection connection) {
        Connection previous = TX_CONNECTION.get();
        TX_CONNECTION.set(connection);
        return previous;
    }

    /** Rows as maps of lower-case column label to value; timestamps come back as java.util.Date, decimals without trailing zeros. */
    public static List<Map<String, Object>> query(String sql, List<Object> params) {
        return execute(c -> {
            try (PreparedStatement ps = prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData meta = rs.getMetaData();
                List<Map<String, Object>> rows = new ArrayList<>();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        Object value = rs.getObject(i);
                        value = value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros() : value;
                        row.put(meta.getColumnLabel(i).toLowerCase(), value instanceof Timestamp ? new Date(((Timestamp) value).getTime()) : value);
                    }
                    rows.add(row);
                }
                return rows;
            }
        });
    }

    public static int update(String sql, List<Object> params) {
        return execute(c -> {
            try (PreparedStatement ps = prepare(c, sql, params)) {
                return ps.executeUpdate();
            }
        });
    }

    private static PreparedStatement prepare(Connection c, String sql, List<Object> params) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        for (int i = 0; i < params.size(); i++) {
            Object value = params.get(i);
            ps.setObject(i + 1, value instanceof Date && !(value instanceof Timestamp) ? new Timestamp(((Date) value).getTime()) : value);
        }
        return ps;
    }

    /** The whole object with its entries; base data comes as objects with their own fields. Null when missing. */
    public static DynamicObject load(String entity, Object id) {
        return load(EntityMetadataCache.getDataEntityType(entity), id, true);
    }

    /** A base data object with its own fields, or only its id when no row has it. */
    public static DynamicObject loadReference(String entity, long id) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        DynamicObject object = load(type, id, false);
        if (object == null) {
            object = new DynamicObject(type);
            object.set("id", id);
        }
        return object;
    }

    private static DynamicObject load(MainEntityType type, Object id, boolean deep) {
        List<Map<String, Object>> rows = query("SELECT * FROM " + type.getTable() + " WHERE fid = ?", List.of(id));
        if (rows.isEmpty()) {
            return null;
        }
        DynamicObject object = fill(new DynamicObject(type), type, rows.get(0), deep, "fid");
        if (deep) {
            for (EntryType entry : type.getEntries().values()) {
                DynamicObjectCollection rowsOfEntry = (DynamicObjectCollection) object.get(entry.getName());
                for (Map<String, Object> row : query("SELECT * FROM " + entry.getTable() + " WHERE fid = ? ORDER BY fseq", List.of(id))) {
                    fill(rowsOfEntry.addNew(), entry, row, true, "fentryid");
                }
            }
        }
        return object;
    }

    private static DynamicObject fill(DynamicObject object, EntityType type, Map<String, Object> row, boolean deep, String idColumn) {
        object.set("id", row.get(idColumn));
        for (FieldProp prop : type.getFields().values()) {
            if (prop.getSqlType() == null) {
                continue;
            }
            Object value = row.get("f" + prop.getName().toLowerCase());
            if (prop.isReference() && !deep && value instanceof Number && ((Number) value).longValue() != 0L) {
                DynamicObject ref = new DynamicObject(EntityMetadataCache.getDataEntityType(prop.getRefEntity()));
                ref.set("id", value);
                value = ref;
            }
            object.set(prop.getName(), value);
        }
        return object;
    }

    /** Inserts the object (a new id unless one is set) or updates it, entries included; answers its id. */
    public static Object save(DynamicObject object) {
        MainEntityType type = (MainEntityType) object.getDataEntityType();
        Object pk = object.getPkValue();
        long id = pk instanceof Number && ((Number) pk).longValue() != 0L ? ((Number) pk).longValue() : nextId();
        object.set("id", id);
        boolean exists = !query("SELECT fid FROM " + type.getTable() + " WHERE fid = ?", List.of(id)).isEmpty();
        write(type, object, exists ? null : "fid", List.of(id));
        for (EntryType entry : type.getEntries().values()) {
            update("DELETE FROM " + entry.getTable() + " WHERE fid = ?", List.of(id));
            int seq = 0;
            for (DynamicObject row : (DynamicObjectCollection) object.get(entry.getName())) {
                Object rowPk = row.getPkValue();
                row.set("id", rowPk instanceof Number && ((Number) rowPk).longValue() != 0L ? rowPk : nextId());
                write(entry, row, "fentryid, fid, fseq", List.of(row.getPkValue(), id, ++seq));
            }
        }
        for (FieldProp prop : type.getFields().values()) {
            if (prop.getTable() != null && object.get(prop.getName()) instanceof Collection) {
                update("DELETE FROM " + prop.getTable() + " WHERE fid = ?", List.of(id));
                for (Object value : (Collection<?>) object.get(prop.getName())) {
                    update("INSERT INTO " + prop.getTable() + " (fid, fbasedataid) VALUES (?, ?)", List.of(id, toColumn(prop, value)));
                }
            }
        }
        return id;
    }

    /** Inserts with the key columns given, or updates by fid when keyColumns is null. */
    private static void write(EntityType type, DynamicObject object, String keyColumns, List<Object> keys) {
        List<String> columns = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        for (FieldProp prop : type.getFields().values()) {
            if (prop.getSqlType() != null) {
                columns.add("f" + prop.getName());
                params.add(toColumn(prop, object.get(prop.getName())));
            }
        }
        if (keyColumns == null) {
            params.addAll(keys);
            update("UPDATE " + type.getTable() + " SET " + String.join(" = ?, ", columns) + " = ? WHERE fid = ?", params);
            return;
        }
        List<Object> all = new ArrayList<>(keys);
        all.addAll(params);
        columns.add(0, keyColumns);
        update("INSERT INTO " + type.getTable() + " (" + String.join(", ", columns) + ") VALUES ("
                + "?, ".repeat(all.size() - 1) + "?)", all);
    }

    private static Object toColumn(FieldProp prop, Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value == null) {
            return prop.isReference() ? Long.valueOf(0L) : prop.getDefaultValue();
        }
        if (value instanceof Collection) {
            List<String> items = new ArrayList<>();
            ((Collection<?>) value).forEach(item -> items.add(String.valueOf(item)));
            return String.join(",", items);
        }
        return value;
    }

    public static void delete(MainEntityType type, Object id) {
        update("DELETE FROM " + type.getTable() + " WHERE fid = ?", List.of(id));
        for (EntryType entry : type.getEntries().values()) {
            update("DELETE FROM " + entry.getTable() + " WHERE fid = ?", List.of(id));
        }
        for (FieldProp prop : type.getFields().values()) {
            if (prop.getTable() != null) {
                update("DELETE FROM " + prop.getTable() + " WHERE fid = ?", List.of(id));
            }
        }
    }
}
