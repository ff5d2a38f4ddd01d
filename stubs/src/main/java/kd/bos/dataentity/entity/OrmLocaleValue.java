// Stand-in for the host platform (kd.bos): the per-language text of a multi-language field as the
// host's data access loads it; the store keeps multi-language fields in it.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
    public OrmLocaleValue() {
    }

    public OrmLocaleValue(String value) {
        super(value);
    }

    public static OrmLocaleValue fromMap(java.util.Map<String, String> map) {
        OrmLocaleValue s = new OrmLocaleValue();
        if (map != null) {
            s.putAll(map);
        }
        return s;
    }
}
