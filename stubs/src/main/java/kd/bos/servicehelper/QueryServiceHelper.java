// Stand-in for the platform's query service (stubs/): queries through SqlQuery.
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.SqlQuery;

public class QueryServiceHelper {

    /** One plain object a row, its values under the select names. */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection(null);
        for (Row row : SqlQuery.select(entityName, selectFields, filters, null, 0, 0)) {
            DynamicObject object = rows.addNew();
            row.getValues().forEach(object::set);
        }
        return rows;
    }

    /**
     * algoKey is ignored here; in the platform it only names the DataSet and does not change which
     * rows come back.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys) {
        return new DataSet(SqlQuery.select(entityName, selectFields, filters, orderBys, 0, 0));
    }
}
