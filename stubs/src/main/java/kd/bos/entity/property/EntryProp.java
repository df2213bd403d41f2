// Stand-in for the platform's entity metadata (stubs/): the property that holds an entry's rows.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;

public class EntryProp implements IDataEntityProperty {

    private final EntryType itemType;

    public EntryProp(EntryType itemType) {
        this.itemType = itemType;
    }

    @Override
    public String getName() {
        return itemType.getName();
    }

    public EntryType getItemType() {
        return itemType;
    }
}
