// Stand-in for the platform's query engine (stubs/): turns a select list ("a", "a.b.c" through base data,
// "entry.field", "path alias"), filters, order, offset and limit into SQL over the schema's tables. The main
// table is aliased by the entity's name. Selecting an entry field gives one row per entry row; a filter on an
// entry whose fields are not selected keeps one row per bill.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.FieldProp;

public class SqlQuery {

    private final EntityType type;
    private final String alias;
    private final StringBuilder joins = new StringBuilder();
    private final Map<String, String> joinAliases = new HashMap<>();
    private int subQueries;

    private SqlQuery(EntityType type, String alias) {
        this.type = type;
        this.alias = alias;
    }

    /** The rows of the query; offset and limit apply when limit is above 0. */
    public static List<Row> select(String entity, String selectFields, QFilter[] filters, String orderBy, int offset, int limit) {
        SqlQuery query = new SqlQuery(EntityMetadataCache.getDataEntityType(entity), entity);
        List<String> names = new ArrayList<>();
        List<String> columns = new ArrayList<>();
        for (String item : selectFields.split(",")) {
            String[] parts = item.trim().split("\\s+");
            if (!parts[0].isEmpty()) {
                names.add(parts[parts.length - 1]);
                columns.add(query.column(parts[0]) + " c" + names.size());
            }
        }
        List<Object> params = new ArrayList<>();
        String where = query.where(filters, params);
        StringBuilder order = new StringBuilder();
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            for (String item : orderBy.split(",")) {
                String[] parts = item.trim().split("\\s+");
                order.append(order.length() == 0 ? " ORDER BY " : ", ").append(query.column(parts[0]))
                        .append(parts.length > 1 ? " " + parts[1] : "");
            }
        }
        if (limit > 0) {
            order.append(" OFFSET ").append(Math.max(offset, 0)).append(" ROWS FETCH NEXT ").append(limit).append(" ROWS ONLY");
        }
        List<Row> rows = new ArrayList<>();
        for (Map<String, Object> values : DB.query("SELECT " + String.join(", ", columns) + query.from(entity, filters, params)
                + where + order, params)) {
            Map<String, Object> row = new LinkedHashMap<>();
            int i = 0;
            for (Object value : values.values()) {
                row.put(names.get(i++), value);
            }
            rows.add(new Row(row));
        }
        return rows;
    }

    public static int count(String entity, QFilter[] filters) {
        SqlQuery query = new SqlQuery(EntityMetadataCache.getDataEntityType(entity), entity);
        List<Object> params = new ArrayList<>();
        String where = query.where(filters, params);
        Object count = DB.query("SELECT COUNT(*)" + query.from(entity, filters, params) + where, params).get(0).values().iterator().next();
        return ((Number) count).intValue();
    }

    /** The FROM clause: the main table, its joins and the SQL of joinSQL filters, whose parameters go first. */
    private String from(String entity, QFilter[] filters, List<Object> params) {
        StringBuilder from = new StringBuilder(" FROM ").append(type.getTable()).append(' ').append(alias).append(joins);
        int at = 0;
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null && entity.equals(filter.getJoinEntity())) {
                from.append(' ').append(filter.getProperty());
                List<Object> joinParams = Arrays.asList((Object[]) filter.getValue());
                params.addAll(at, joinParams);
                at += joinParams.size();
            }
        }
        return from.toString();
    }

    private String where(QFilter[] filters, List<Object> params) {
        StringBuilder where = new StringBuilder();
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null && filter.getJoinEntity() == null) {
                where.append(where.length() == 0 ? " WHERE " : " AND ").append(sql(filter, params));
            }
        }
        return where.toString();
    }

    private String sql(QFilter filter, List<Object> params) {
        String sql = predicate(filter, params);
        for (Object[] nest : filter.getNests()) {
            sql = "(" + sql + " " + nest[0] + " " + sql((QFilter) nest[1], params) + ")";
        }
        return sql;
    }

    private String predicate(QFilter filter, List<Object> params) {
        String path = filter.getProperty();
        int dot = path.indexOf('.');
        EntryType entry = dot > 0 && type instanceof MainEntityType
                ? ((MainEntityType) type).getEntries().get(path.substring(0, dot)) : null;
        if (entry != null && !joinAliases.containsKey(entry.getName())) {
            // 分录字段未选出：按单据过滤，一张单据一行
            SqlQuery sub = new SqlQuery(entry, alias + "_s" + (++subQueries));
            String condition = sub.compare(sub.column(path.substring(dot + 1)), filter, params);
            return alias + ".fid IN (SELECT " + sub.alias + ".fid FROM " + entry.getTable() + " " + sub.alias + sub.joins
                    + " WHERE " + condition + ")";
        }
        return compare(column(path), filter, params);
    }

    private String compare(String column, QFilter filter, List<Object> params) {
        Object value = filter.getValue();
        switch (filter.getCP().toLowerCase()) {
            case "in":
                Collection<?> values = value instanceof Collection ? (Collection<?>) value
                        : value instanceof Object[] ? Arrays.asList((Object[]) value) : List.of(value);
                if (values.isEmpty()) {
                    return "1 = 0";
                }
                params.addAll(values);
                return column + " IN (" + "?, ".repeat(values.size() - 1) + "?)";
            case "match":
                params.add("%," + value + ",%");
                return "(',' || " + column + " || ',') LIKE ?";
            case "like":
            case "=":
            case ">":
            case ">=":
            case "<":
            case "<=":
                params.add(value);
                return column + " " + filter.getCP() + " ?";
            case "!=":
                // 平台的空值不为 NULL：未填的字段也算不等
                params.add(value);
                return "(" + column + " <> ? OR " + column + " IS NULL)";
            default:
                throw new IllegalArgumentException("不支持的比较符：" + filter.getCP());
        }
    }

    /** The column of a path, joining the entry and base data tables it goes through. */
    private String column(String path) {
        String[] segments = path.split("\\.");
        String current = alias;
        EntityType currentType = type;
        int i = 0;
        EntryType entry = type instanceof MainEntityType ? ((MainEntityType) type).getEntries().get(segments[0]) : null;
        if (entry != null) {
            current = join(entry.getName(), entry.getTable(), alias + ".fid");
            currentType = entry;
            if (segments.length == 2 && "id".equals(segments[1])) {
                return current + ".fentryid";
            }
            i = 1;
        }
        StringBuilder prefix = new StringBuilder(entry != null ? entry.getName() : "");
        for (; i < segments.length; i++) {
            if ("id".equals(segments[i])) {
                return current + ".fid";
            }
            FieldProp prop = currentType.getFields().get(segments[i]);
            if (prop == null || prop.getSqlType() == null) {
                throw new IllegalArgumentException("字段不存在：" + path);
            }
            String column = current + ".f" + segments[i];
            boolean idOfBasedata = i == segments.length - 2 && "id".equals(segments[i + 1]);
            if (i == segments.length - 1 || idOfBasedata || !prop.isReference()) {
                return column;
            }
            prefix.append('.').append(segments[i]);
            currentType = EntityMetadataCache.getDataEntityType(prop.getRefEntity());
            current = join(prefix.toString(), currentType.getTable(), column);
        }
        return current + ".fid";
    }

    private String join(String key, String table, String on) {
        String joinAlias = joinAliases.get(key);
        if (joinAlias == null) {
            joinAlias = alias + "_j" + (joinAliases.size() + 1);
            joinAliases.put(key, joinAlias);
            joins.append(" LEFT JOIN ").append(table).append(' ').append(joinAlias).append(" ON ").append(joinAlias)
                    .append(".fid = ").append(on);
        }
        return joinAlias;
    }
}
