// Stand-in for the host platform (kd.bos): the languages; this host runs in zh_CN only.
package kd.bos.lang;

public enum Lang {
    zh_CN;

    public static Lang get() {
        return zh_CN;
    }

    public static Lang defaultLang() {
        return zh_CN;
    }
}
