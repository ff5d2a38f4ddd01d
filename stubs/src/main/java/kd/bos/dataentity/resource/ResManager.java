// Stand-in for the host platform (kd.bos): resource texts. This host has one language, so a
// text is returned as the plug-in wrote it, with its format arguments applied when it has any.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String key, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }

    public static String getLanguage() {
        return "zh_CN";
    }
}
