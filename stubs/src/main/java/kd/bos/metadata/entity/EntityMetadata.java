// Stand-in for the host platform (kd.bos): an entity's design metadata: its fields.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.entity.commonfield.Field;

public class EntityMetadata {
    private final String key;
    private final List<Field> items = new ArrayList<>();

    public EntityMetadata(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public List<Field> getItems() {
        return items;
    }

    public Field getFieldByKey(String key) {
        for (Field f : items) {
            if (f.getKey().equals(key)) {
                return f;
            }
        }
        return null;
    }
}
