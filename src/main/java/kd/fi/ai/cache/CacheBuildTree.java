/*
 * Keeps no state of its own. Every value is stored in the page cache as a string, under the same
 * key that names it among the custom parameters, so each form passes on exactly what it received.
 */
package kd.fi.ai.cache;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;

/**
 * 字段树的构建参数在设置界面之间的传递：来源实体（build）、是否业务事件（event）、
 * 以及要构建的树的类型（srcMainEntityType）。
 * 打开的界面先用 setPageCache 把自己收到的参数记入页面缓存，再打开下一级界面时用 setBuild 传下去。
 */
public class CacheBuildTree {
    public static final String BUILD = "build";
    public static final String EVENT = "event";
    public static final String TYPE = "srcMainEntityType";

    /** 记下本界面的构建参数：没有 build 参数时取来源单据 billEntityNumber 与 isevent。 */
    public static void setPageCache(FormShowParameter parameter, IPageCache pageCache) {
        Object build = parameter.getCustomParam(BUILD);
        // Falls back to billEntityNumber, so a form whose opener never set build still records the
        // source entity.
        if (build == null) {
            build = parameter.getCustomParam("billEntityNumber");
        }
        Object event = parameter.getCustomParam(EVENT);
        if (event == null && parameter.getCustomParam("isevent") != null) {
            event = parameter.getCustomParam("isevent");
        }
        // Only values that were found are written; a missing parameter leaves any value already in
        // the page cache in place.
        if (build != null) {
            pageCache.put(BUILD, build.toString());
        }
        if (event != null) {
            pageCache.put(EVENT, event.toString());
        }
    }

    /** 同 setPageCache，并记下打开方指定的树类型。 */
    public static void setPageCacheByType(FormShowParameter parameter, IPageCache pageCache) {
        setPageCache(parameter, pageCache);
        Object type = parameter.getCustomParam(TYPE);
        if (type != null) {
            pageCache.put(TYPE, type.toString());
        }
    }

    /** 把页面缓存里的构建参数传给要打开的界面。 */
    public static void setBuild(FormShowParameter showParameter, IPageCache pageCache) {
        // Build and event are always set, and null is passed when the page cache holds no value
        // for them.
        showParameter.setCustomParam(BUILD, pageCache.get(BUILD));
        showParameter.setCustomParam(EVENT, pageCache.get(EVENT));
        // The type is skipped when it is not cached, whereas setBuildByType sets it in every case.
        if (pageCache.get(TYPE) != null) {
            showParameter.setCustomParam(TYPE, pageCache.get(TYPE));
        }
    }

    /** 同 setBuild；树类型一定传下去，没有时传空，让下级界面按默认方式构建。 */
    public static void setBuildByType(FormShowParameter showParameter, IPageCache pageCache) {
        setBuild(showParameter, pageCache);
        showParameter.setCustomParam(TYPE, pageCache.get(TYPE));
    }
}
