// Stand-in for the platform's save service (stubs/): writes the objects as they are, with no operation rules.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] objects) {
        Object[] ids = new Object[objects.length];
        for (int i = 0; i < objects.length; i++) {
            ids[i] = DB.save(objects[i]);
        }
        return ids;
    }
}
