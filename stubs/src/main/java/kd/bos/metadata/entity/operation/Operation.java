// Stand-in for the Kingdee Cosmic platform's Operation: an operation of an entity (key, type, name, parameter, plug-ins).
package kd.bos.metadata.entity.operation;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.Plugin;

public class Operation {

    private String id;
    private String parentId;
    private String key;
    private String operationType;
    private LocaleString name;
    private OperationParameter parameter;
    private List<Plugin> plugins = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getOperationType() {
        return operationType;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public OperationParameter getParameter() {
        return parameter;
    }

    public void setParameter(OperationParameter parameter) {
        this.parameter = parameter;
    }

    public List<Plugin> getPlugins() {
        return plugins;
    }

    public void setPlugins(List<Plugin> plugins) {
        this.plugins = plugins;
    }

}
