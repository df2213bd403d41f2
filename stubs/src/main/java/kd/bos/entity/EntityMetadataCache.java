// Stand-in for the platform's metadata cache (stubs/): reads the entity schema (entity-schema.json) once.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

public class EntityMetadataCache {

    /** One entity of the schema file. */
    public static class EntitySchema {
        public Map<String, String> fields = Collections.emptyMap();
        public Map<String, Map<String, String>> entries = Collections.emptyMap();
        public Map<String, List<String>> mustinput = Collections.emptyMap();
    }

    private static final Map<String, MainEntityType> TYPES = new LinkedHashMap<>();

    static {
        // Types come only from the bundled entity-schema.json, read once when the class loads,
        // where the platform builds them from the forms' designed metadata.
        try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/entity-schema.json")) {
            Map<String, EntitySchema> schema = new ObjectMapper().readValue(in,
                    new TypeReference<LinkedHashMap<String, EntitySchema>>() { });
            schema.forEach((name, e) -> TYPES.put(name, new MainEntityType(name, e.fields, e.entries, e.mustinput)));
        } catch (IOException e) {
            throw new IllegalStateException("entity-schema.json", e);
        }
    }

    public static MainEntityType getDataEntityType(String entityName) {
        MainEntityType type = TYPES.get(entityName);
        if (type == null) {
            throw new IllegalArgumentException("实体不存在：" + entityName);
        }
        return type;
    }

    public static Collection<MainEntityType> getAll() {
        return TYPES.values();
    }
}
