// Stand-in for the host platform (kd.bos): the type of a base data or bill entity with a number field.
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    public BasedataEntityType() {
    }

    public BasedataEntityType(String name) {
        super(name);
    }

    /** The number field, the "numberProperty" of the scenario's metadata ("number" when not given). */
    public String getNumberProperty() {
        com.alibaba.fastjson.JSONObject meta = kd.bos.standin.Store.get().getMetadata(name);
        return meta == null || meta.getString("numberProperty") == null ? "number" : meta.getString("numberProperty");
    }

    /** The name field, the "nameProperty" of the scenario's metadata ("name" when not given). */
    public String getNameProperty() {
        com.alibaba.fastjson.JSONObject meta = kd.bos.standin.Store.get().getMetadata(name);
        return meta == null || meta.getString("nameProperty") == null ? "name" : meta.getString("nameProperty");
    }
}
