// Stand-in for the Kingdee Cosmic platform's RequestContext: the current user, organisation and account.
package kd.bos.context;

public class RequestContext {

    private static RequestContext current = new RequestContext();

    private long currUserId = 1L;
    private long orgId = 1L;
    private String userName = "admin";
    private String loginIP = "127.0.0.1";
    private String client = "web";
    private kd.bos.lang.Lang lang = kd.bos.lang.Lang.zh_CN;

    public static RequestContext get() {
        return current;
    }

    public static void set(RequestContext context) {
        current = context;
    }

    public long getCurrUserId() {
        return currUserId;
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

    public String getLoginIP() {
        return loginIP;
    }

    public void setLoginIP(String loginIP) {
        this.loginIP = loginIP;
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public kd.bos.lang.Lang getLang() {
        return lang;
    }

    public void setLang(kd.bos.lang.Lang lang) {
        this.lang = lang;
    }
}
