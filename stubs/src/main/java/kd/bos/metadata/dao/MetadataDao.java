// Stand-in for the host platform (kd.bos): reads a form's runtime metadata. The stand-in builds it
// from the entity metadata of the store: the form's layout has one entry control per entry with a
// field control per field; the entity's fields are known by key.
package kd.bos.metadata.dao;

import com.alibaba.fastjson.JSONObject;

import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.standin.Store;

public class MetadataDao {
    /** The metadata id of a form number; the stand-in uses the number itself. */
    public static String getIdByNumber(String number, MetaCategory category) {
        return number;
    }

    public static Object readRuntimeMeta(String id, MetaCategory category) {
        JSONObject meta = Store.get().getMetadata(id);
        JSONObject entries = meta == null ? null : meta.getJSONObject("entries");
        if (category == MetaCategory.Entity) {
            EntityMetadata entity = new EntityMetadata(id);
            addFields(entity, meta == null ? null : meta.getJSONObject("fields"));
            for (String entry : entries == null ? java.util.Collections.<String>emptySet() : entries.keySet()) {
                addFields(entity, entries.getJSONObject(entry));
            }
            return entity;
        }
        FormMetadata form = new FormMetadata(id);
        for (String entry : entries == null ? java.util.Collections.<String>emptySet() : entries.keySet()) {
            EntryAp ap = new EntryAp(entry);
            for (String field : entries.getJSONObject(entry).keySet()) {
                ap.getItems().add(new EntryFieldAp(field));
            }
            form.getItems().add(ap);
        }
        return form;
    }

    private static void addFields(EntityMetadata entity, JSONObject fields) {
        for (String key : fields == null ? java.util.Collections.<String>emptySet() : fields.keySet()) {
            entity.getItems().add(new Field(key));
        }
    }
}
