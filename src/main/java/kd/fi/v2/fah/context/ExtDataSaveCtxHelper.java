package kd.fi.v2.fah.context;

import kd.bos.cache.ThreadCache;

/**
 * The save context of external data of the current request.
 */
public class ExtDataSaveCtxHelper {
    private static final String KEY = "fah_extdatasavectx";

    /** A new context for the request, in place of any earlier one. */
    public static ExtDataSaveCtx createExtDataSaveCtx() {
        ExtDataSaveCtx ctx = new ExtDataSaveCtx();
        ThreadCache.put(KEY, ctx);
        return ctx;
    }

    /** The request's context; an empty one when none was created. */
    public static ExtDataSaveCtx getExtDataSaveCtx() {
        return ThreadCache.get(KEY, ExtDataSaveCtx::new);
    }
}
