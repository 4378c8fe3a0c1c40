// Stand-in for the platform's request context: the logged-in user, org and account of this run.
package kd.bos.context;

public class RequestContext {
    private static RequestContext current = new RequestContext();
    private long userId;
    private String userName = "";
    private long orgId;
    private String accountId = "standin";

    public static RequestContext get() {
        return current;
    }

    public static void login(long userId, String userName, long orgId) {
        current = new RequestContext();
        current.userId = userId;
        current.userName = userName;
        current.orgId = orgId;
    }

    public long getCurrUserId() {
        return userId;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public String getUserName() {
        return userName;
    }

    public long getOrgId() {
        return orgId;
    }

    public String getAccountId() {
        return accountId;
    }

    /**
     * Always Chinese in this stub, whereas the platform gives the session's language.
     */
    public kd.bos.lang.Lang getLang() {
        return kd.bos.lang.Lang.zh_CN;
    }

    public Object getUserOpenId() {
        return getUserId();
    }

    public String getClientFullContextPath() {
        return "http://localhost/ierp/";
    }
}
