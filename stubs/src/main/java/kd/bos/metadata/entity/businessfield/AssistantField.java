// Stand-in for the Kingdee Cosmic platform's AssistantField: a reference field to assistant data of one assistant-data type.
package kd.bos.metadata.entity.businessfield;

public class AssistantField extends BasedataField {

    private String asstTypeId;

    public String getAsstTypeId() {
        return asstTypeId;
    }

    public void setAsstTypeId(String asstTypeId) {
        this.asstTypeId = asstTypeId;
    }

}
