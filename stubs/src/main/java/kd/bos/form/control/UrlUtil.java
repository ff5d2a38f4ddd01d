// Stand-in for the host platform (kd.bos): reads a parameter of a URL's query.
package kd.bos.form.control;

public class UrlUtil {
    public static String getParam(String url, String name) {
        if (url == null || url.indexOf('?') < 0) {
            return null;
        }
        for (String part : url.substring(url.indexOf('?') + 1).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0 && part.substring(0, eq).equals(name)) {
                return part.substring(eq + 1);
            }
        }
        return null;
    }
}
