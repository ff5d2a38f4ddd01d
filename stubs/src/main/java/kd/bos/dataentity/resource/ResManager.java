// Stand-in for the host platform (kd.bos): resource texts. This host has one language, so a
// text is returned as the plug-in wrote it.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }

    public static String getLanguage() {
        return "zh_CN";
    }
}
