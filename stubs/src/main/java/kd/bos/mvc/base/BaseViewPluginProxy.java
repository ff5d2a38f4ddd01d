// Stand-in for the host platform (kd.bos): the plug-ins of a page, as the page calls them.
package kd.bos.mvc.base;

import java.util.ArrayList;
import java.util.List;

public class BaseViewPluginProxy {
    private final List<Object> plugIns = new ArrayList<>();

    public List<Object> getPlugIns() {
        return plugIns;
    }
}
