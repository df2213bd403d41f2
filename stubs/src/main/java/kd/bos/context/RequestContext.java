// Stand-in for the platform's request context (stubs/): the trace id, client URL and user of the current
// request, set by the host; outside a request, a fresh trace id and no user.
package kd.bos.context;

import java.util.UUID;

public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private final String traceId = UUID.randomUUID().toString();
    private final String clientUrl;
    private final long currUserId;

    public RequestContext(String clientUrl, long currUserId) {
        this.clientUrl = clientUrl;
        this.currUserId = currUserId;
    }

    public static RequestContext get() {
        RequestContext context = CURRENT.get();
        return context != null ? context : new RequestContext("", 0L);
    }

    /** Makes the context the current one of this thread; null clears it. */
    public static void set(RequestContext context) {
        CURRENT.set(context);
    }

    public String getTraceId() {
        return traceId;
    }

    public String getClientUrl() {
        return clientUrl;
    }

    public long getCurrUserId() {
        return currUserId;
    }
}
