// Stand-in for the Kingdee Cosmic platform's BillListAp: the list control of a list form (query type, entity, select-all).
package kd.bos.metadata.list;

import kd.bos.metadata.form.ContainerAp;

public class BillListAp extends ContainerAp<Object> {

    private String queryType;
    private String entityId;
    private boolean selectedAll = true;

    public String getQueryType() {
        return queryType;
    }

    public void setQueryType(String queryType) {
        this.queryType = queryType;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public boolean isSelectedAll() {
        return selectedAll;
    }

    public void setSelectedAll(boolean selectedAll) {
        this.selectedAll = selectedAll;
    }

}
