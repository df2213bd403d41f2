// Stand-in for the other app's auxiliary property text service (stubs/): the text of each auxiliary property
// value found in the entity that the balance's auxpty flex field points to.
package kd.bd.sbd.vector.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.FlexProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class VDBVectorStoreHelper {

    public static Map<Long, String> getAuxptyTextBatch(Set<Long> auxptyIds) {
        FlexProp auxpty = (FlexProp) EntityMetadataCache.getDataEntityType("im_inv_realbalance").findProperty("auxpty");
        Map<Long, String> texts = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(auxpty.getBaseEntityId(), "id,text",
                new QFilter("id", "in", auxptyIds).toArray())) {
            texts.put(row.getLong("id"), row.getString("text"));
        }
        return texts;
    }
}
