// Stand-in for the Kingdee Cosmic platform's CommonBaseDataFilterColumnAp: a base-data column of the common-filter panel.
package kd.bos.metadata.filter;

public class CommonBaseDataFilterColumnAp extends CommonFilterColumnAp {

    private String baseEntityId;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

}
