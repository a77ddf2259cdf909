package kd.macc.faf.asynctask.model;

import java.util.Date;

import kd.macc.faf.enums.ModelUpgradeStatusEnum;

/**
 * One analysis model of a model upgrade task: its summary table, the rows it must move into the detail table and how
 * the upgrade of it went.
 */
public class ModelUpgradeModelDTO {

    private long modelId;
    private String modelNumber;
    private String modelName;
    private String tableNumber;
    private String tableEntityNumber;
    private ModelUpgradeStatusEnum upgradeStatus;
    private String upgradeErrorMessage;
    private int upgradeTotalCount;
    private int upgradeCountInFact;
    private Long taskId;
    private Date startTime;
    private Date endTime;

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public String getTableNumber() {
        return tableNumber;
    }

    public void setTableNumber(String tableNumber) {
        this.tableNumber = tableNumber;
    }

    public String getTableEntityNumber() {
        return tableEntityNumber;
    }

    public void setTableEntityNumber(String tableEntityNumber) {
        this.tableEntityNumber = tableEntityNumber;
    }

    public ModelUpgradeStatusEnum getUpgradeStatus() {
        return upgradeStatus;
    }

    public void setUpgradeStatus(ModelUpgradeStatusEnum upgradeStatus) {
        this.upgradeStatus = upgradeStatus;
    }

    public String getUpgradeErrorMessage() {
        return upgradeErrorMessage;
    }

    public void setUpgradeErrorMessage(String upgradeErrorMessage) {
        this.upgradeErrorMessage = upgradeErrorMessage;
    }

    public int getUpgradeTotalCount() {
        return upgradeTotalCount;
    }

    public void setUpgradeTotalCount(int upgradeTotalCount) {
        this.upgradeTotalCount = upgradeTotalCount;
    }

    public int getUpgradeCountInFact() {
        return upgradeCountInFact;
    }

    public void setUpgradeCountInFact(int upgradeCountInFact) {
        this.upgradeCountInFact = upgradeCountInFact;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    @Override
    public String toString() {
        return "ModelUpgradeModelDTO{modelNumber=" + modelNumber + ", tableNumber=" + tableNumber + ", upgradeStatus="
                + upgradeStatus + ", upgradeTotalCount=" + upgradeTotalCount + ", upgradeCountInFact="
                + upgradeCountInFact + ", upgradeErrorMessage=" + upgradeErrorMessage + "}";
    }
}
