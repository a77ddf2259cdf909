// Stand-in for the Kingdee Cosmic platform's AssistantProp: a reference to assistant data of one assistant-data type.
package kd.bos.entity.property;

public class AssistantProp extends BasedataProp {

    private String asstTypeId;

    public String getAsstTypeId() {
        return asstTypeId;
    }

    public void setAsstTypeId(String asstTypeId) {
        this.asstTypeId = asstTypeId;
    }
}
