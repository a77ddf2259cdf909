// Stand-in for the Kingdee Cosmic platform's ListFormAp: the root of a list form.
package kd.bos.metadata.list;

import kd.bos.metadata.form.FormAp;

public class ListFormAp extends FormAp {

    private String language;
    private int lockStyle;
    private String pkId;

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public int getLockStyle() {
        return lockStyle;
    }

    public void setLockStyle(int lockStyle) {
        this.lockStyle = lockStyle;
    }

    public String getPkId() {
        return pkId;
    }

    public void setPkId(String pkId) {
        this.pkId = pkId;
    }

}
