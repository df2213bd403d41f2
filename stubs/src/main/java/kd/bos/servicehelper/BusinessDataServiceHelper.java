// Stand-in for the platform's business data service (stubs/): new objects, and whole objects loaded by filter
// or by id (they carry every field, so the selected ones too).
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.SqlQuery;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        List<Row> rows = SqlQuery.select(entityName, "id", filters, "id", 0, 0);
        DynamicObject[] objects = new DynamicObject[rows.size()];
        for (int i = 0; i < objects.length; i++) {
            objects[i] = DB.load(entityName, rows.get(i).get("id"));
        }
        return objects;
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        List<Row> rows = SqlQuery.select(entityName, "id", filters, "id", 0, 1);
        return rows.isEmpty() ? null : DB.load(entityName, rows.get(0).get("id"));
    }

    /**
     * Nothing is cached here: every call reads the database again, while the platform's version
     * serves repeated reads of the same object from its cache.
     */
    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return DB.load(entityName, pk);
    }
}
