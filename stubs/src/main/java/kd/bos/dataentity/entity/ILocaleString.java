// Stand-in for the host platform (kd.bos): a text kept per language.
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String>, ILocaleValue<String> {
    String getLocaleValue();

    void setLocaleValue(String value);
}
