/*
 * Mutable parameter holder for showing a condition: the view-only flag, the model type and record
 * key it belongs to, the entity the condition targets, and the condition JSON itself. No value is
 * checked, and every field starts null.
 */
package kd.macc.faf.bservice;

public class ConditionViewParam {
    private String onlyView; // 仅视图
    private String modeltype; // 单据类型
    private Long modelId; // 单据主键
    private String entitynumber; // 实体
    private String complexJson; // 复杂过滤条件的json

    public String getOnlyView() {
        return onlyView;
    }

    public void setOnlyView(String onlyView) {
        this.onlyView = onlyView;
    }

    public String getModeltype() {
        return modeltype;
    }

    public void setModeltype(String modeltype) {
        this.modeltype = modeltype;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public String getEntitynumber() {
        return entitynumber;
    }

    public void setEntitynumber(String entitynumber) {
        this.entitynumber = entitynumber;
    }

    public String getComplexJson() {
        return complexJson;
    }

    public void setComplexJson(String complexJson) {
        this.complexJson = complexJson;
    }

}
