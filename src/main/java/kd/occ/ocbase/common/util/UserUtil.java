/*
 * Reads the current user id from the request context.
 */
package kd.occ.ocbase.common.util;

import kd.bos.context.RequestContext;

public class UserUtil {

    /** 当前用户id */
    public static long getUserID() {
        return RequestContext.get().getCurrUserId();
    }
}
