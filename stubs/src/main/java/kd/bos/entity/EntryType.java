// Stand-in for the platform's entity metadata (stubs/): an entry (rows under a bill) of an entity.
package kd.bos.entity;

import java.util.Map;

public class EntryType extends EntityType {

    public EntryType(String entity, String name, Map<String, String> fieldTypes) {
        super(name, "t_" + entity + "_" + name, fieldTypes);
    }
}
