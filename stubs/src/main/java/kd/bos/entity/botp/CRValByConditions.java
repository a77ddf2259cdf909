// Stand-in for the Kingdee Cosmic platform's CRValByConditions: the ordered "when condition then formula" items of a rule ({"items":[...]}).
package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.List;

public class CRValByConditions {

    private List<CRValByCondition> items = new ArrayList<>();
    private String description;

    public List<CRValByCondition> getItems() {
        return items;
    }

    public void setItems(List<CRValByCondition> items) {
        this.items = items == null ? new ArrayList<>() : items;
    }

    /** The readable text of the items, as the dialog that set them wrote it. */
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
