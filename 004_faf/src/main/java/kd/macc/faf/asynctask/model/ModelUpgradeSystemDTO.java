package kd.macc.faf.asynctask.model;

import java.util.List;

/** One analysis system of a model upgrade task with the models of it being upgraded. */
public class ModelUpgradeSystemDTO {

    private Long systemId;
    private String systemNumber;
    private String systemName;
    private Long taskId;
    private List<ModelUpgradeModelDTO> upgradeModelDTOList;

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public String getSystemNumber() {
        return systemNumber;
    }

    public void setSystemNumber(String systemNumber) {
        this.systemNumber = systemNumber;
    }

    public String getSystemName() {
        return systemName;
    }

    public void setSystemName(String systemName) {
        this.systemName = systemName;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public List<ModelUpgradeModelDTO> getUpgradeModelDTOList() {
        return upgradeModelDTOList;
    }

    public void setUpgradeModelDTOList(List<ModelUpgradeModelDTO> upgradeModelDTOList) {
        this.upgradeModelDTOList = upgradeModelDTOList;
    }

    @Override
    public String toString() {
        return "ModelUpgradeSystemDTO{systemNumber=" + systemNumber + ", taskId=" + taskId + ", upgradeModelDTOList="
                + upgradeModelDTOList + "}";
    }
}
