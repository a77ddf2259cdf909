// Stand-in for the Kingdee Cosmic platform's ImportParameter: the import operation parameter: its import plug-ins (JSON list).
package kd.bos.metadata.entity.operation;

public class ImportParameter extends OperationParameter {

    private String plugins;

    public String getPlugins() {
        return plugins;
    }

    public void setPlugins(String plugins) {
        this.plugins = plugins;
    }

}
