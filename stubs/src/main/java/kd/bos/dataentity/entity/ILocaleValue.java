// Stand-in for the host platform (kd.bos): a value kept per language.
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleValue<T> extends Map<String, T> {
}
