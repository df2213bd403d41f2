// Stand-in for the platform's ORM (stubs/): count and paged queries through SqlQuery.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.SqlQuery;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public int count(String algoKey, String entityName, QFilter[] filters) {
        return SqlQuery.count(entityName, filters);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys,
            int from, int length) {
        return new DataSet(SqlQuery.select(entityName, selectFields, filters, orderBys, from, length));
    }
}
