// Stand-in for the host platform (kd.bos): a text kept per language; this host has one
// language, zh_CN, which is also the default.
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class LocaleString extends HashMap<String, String> implements ILocaleString, ILocaleValue<String> {
    public static final String DEFAULT = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public LocaleString(String lang, String value) {
        put(lang, value);
    }

    public static LocaleString fromMap(java.util.Map<String, String> map) {
        LocaleString s = new LocaleString();
        if (map != null) {
            s.putAll(map);
        }
        return s;
    }

    @Override
    public String getLocaleValue() {
        String v = get(DEFAULT);
        // This always reads zh_CN first, whatever the user's language, and falls back only to
        // "GLang"; the host's LocaleString reads the current language first.
        return v != null ? v : get("GLang");
    }

    @Override
    public void setLocaleValue(String value) {
        put(DEFAULT, value);
    }

    public String getLocaleValue_zh_CN() {
        return get(DEFAULT);
    }

    public void setLocaleValue_zh_CN(String value) {
        put(DEFAULT, value);
    }

    public String getDefaultItem() {
        return getLocaleValue();
    }

    public String getItem(String lang) {
        return get(lang);
    }

    public void setItem(String lang, String value) {
        put(lang, value);
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
