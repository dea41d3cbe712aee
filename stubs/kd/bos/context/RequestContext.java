// 宿主平台（kd.bos）的替身：请求上下文，记当前用户
package kd.bos.context;

public class RequestContext {

    /**
     * One context is shared by all threads, not one per request.
     */
    private static final RequestContext CONTEXT = new RequestContext();

    private long currUserId;

    public static RequestContext get() {
        return CONTEXT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }
}
