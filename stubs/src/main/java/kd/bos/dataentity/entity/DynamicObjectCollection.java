// Stand-in for the platform's data object list (stubs/): the rows of an entry, or of a query.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.entity.EntryType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private final EntryType itemType;

    public DynamicObjectCollection(EntryType itemType) {
        this.itemType = itemType;
    }

    /** Adds a new row with the entry's default values. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(itemType);
        add(row);
        return row;
    }
}
