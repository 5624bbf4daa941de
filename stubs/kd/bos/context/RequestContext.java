// Stand-in for the Kingdee platform's RequestContext: the current user and org, set by the host from the scenario.
package kd.bos.context;

public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);

    /**
     * Fixed defaults for user, org and names; on the platform these come from the signed-in
     * session.
     */
    private long currUserId = 1L;
    private long orgId = 1L;
    private String userName = "admin";
    private String accountId = "account";
    private String tenantId = "tenant";
    private String lang = "zh_CN";

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static RequestContext getOrCreate() {
        return CURRENT.get();
    }

    public static void set(RequestContext ctx) {
        CURRENT.set(ctx);
    }

    /** Another thread takes over a copy of the given context (thread pools share the caller's user and org). */
    public static RequestContext copyAndSet(RequestContext ctx) {
        RequestContext c = ctx.copy();
        CURRENT.set(c);
        return c;
    }

    public String getTraceId() {
        // Built from the thread id and user id here, so every call on one thread gives the same
        // id, unlike the platform's per-request trace id.
        return Long.toHexString(Thread.currentThread().getId()) + "-" + currUserId;
    }

    public RequestContext copy() {
        RequestContext c = new RequestContext();
        c.currUserId = currUserId;
        c.orgId = orgId;
        c.userName = userName;
        c.accountId = accountId;
        c.tenantId = tenantId;
        c.lang = lang;
        return c;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getLang() {
        return lang;
    }
}
