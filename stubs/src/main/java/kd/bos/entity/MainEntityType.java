// Stand-in for the platform's entity metadata (stubs/): an entity with its fields, entries and must-fill
// fields per operation, as the entity schema gives them.
package kd.bos.entity;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {

    private final Map<String, EntryType> entries = new LinkedHashMap<>();
    private final Map<String, List<String>> mustInput;

    public MainEntityType(String name, Map<String, String> fieldTypes, Map<String, Map<String, String>> entryFields,
            Map<String, List<String>> mustInput) {
        super(name, "t_" + name, fieldTypes);
        entryFields.forEach((entry, fields) -> entries.put(entry, new EntryType(name, entry, fields)));
        this.mustInput = mustInput;
    }

    public Map<String, EntryType> getEntries() {
        return entries;
    }

    /** The fields that must be filled for the operation to pass. */
    public List<String> getMustInput(String operation) {
        return mustInput.getOrDefault(operation, Collections.emptyList());
    }

    /** The header fields, then the fields of every entry. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> all = new LinkedHashMap<>(getFields());
        for (EntryType entry : entries.values()) {
            entry.getFields().forEach(all::putIfAbsent);
        }
        return all;
    }

    @Override
    public IDataEntityProperty findProperty(String name) {
        EntryType entry = entries.get(name);
        return entry != null ? new EntryProp(entry) : super.findProperty(name);
    }
}
