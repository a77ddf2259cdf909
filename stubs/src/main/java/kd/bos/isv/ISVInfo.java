// Stand-in for the Kingdee Cosmic platform's ISVInfo: the developer (ISV) the current environment belongs to.
package kd.bos.isv;

public class ISVInfo {

    private String id;

    public ISVInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

}
