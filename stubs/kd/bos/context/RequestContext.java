package kd.bos.context;

/** Stand-in for the host platform's request context: the current user. */
public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();
    private long currUserId = 1L;

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }
}
