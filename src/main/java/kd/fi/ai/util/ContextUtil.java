/*
 * Returns the current request's user id from RequestContext.
 */
package kd.fi.ai.util;

import kd.bos.context.RequestContext;

/**
 * The current request's user.
 */
public class ContextUtil {

    public static long getUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
