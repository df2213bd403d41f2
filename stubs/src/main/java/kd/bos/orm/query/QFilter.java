// Stand-in for the platform's query filter (stubs/): property, operator and value, joined with and/or; and
// and or change the filter itself and answer it. SqlQuery turns it into SQL with parameters.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;
    /** the filters joined to this one, in order, each behind "AND" or "OR" */
    private final List<Object[]> nests = new ArrayList<>();
    /** for joinSQL: the entity whose query takes the SQL in its FROM clause */
    private String joinEntity;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /** Adds the given SQL (with its parameters as the value) to the FROM clause of the entity's query. */
    public static QFilter joinSQL(String entity, String sql, Object[] params) {
        QFilter filter = new QFilter(sql, null, params);
        filter.joinEntity = entity;
        return filter;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {"AND", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {"OR", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public List<Object[]> getNests() {
        return nests;
    }

    public String getJoinEntity() {
        return joinEntity;
    }
}
