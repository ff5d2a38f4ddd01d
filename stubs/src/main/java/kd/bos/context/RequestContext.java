// Stand-in for the host platform (kd.bos): who the current request runs as. The runner's scenario may
// set the user and org; otherwise user 1 in org 1.
package kd.bos.context;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = new InheritableThreadLocal<>();
    private static RequestContext global = new RequestContext();

    private String userId = "1";
    private long orgId = 1L;
    private String userName = "user1";
    private String tenantId = "tenant";
    private String accountId = "account";
    private String lang = "zh_CN";

    public static RequestContext get() {
        RequestContext c = CURRENT.get();
        return c != null ? c : global;
    }

    public static RequestContext getOrCreate() {
        return get();
    }

    public static void set(RequestContext context) {
        CURRENT.set(context);
    }

    public static void reset(String userId, long orgId) {
        global = new RequestContext();
        global.userId = userId;
        global.orgId = orgId;
        CURRENT.remove();
    }

    public RequestContext copy() {
        RequestContext c = new RequestContext();
        c.userId = userId;
        c.orgId = orgId;
        c.userName = userName;
        c.tenantId = tenantId;
        c.accountId = accountId;
        return c;
    }

    public String getUserId() {
        return userId;
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
    }

    public long getOrgId() {
        return orgId;
    }

    public String getUserName() {
        return userName;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getLang() {
        return lang;
    }
}
