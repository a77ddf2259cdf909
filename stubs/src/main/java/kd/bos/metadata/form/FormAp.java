// Stand-in for the Kingdee Cosmic platform's FormAp: the design-time layout of a form root with its plug-ins.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;
import kd.bos.metadata.Plugin;

public class FormAp extends ContainerAp<Object> {

    private List<Plugin> plugins = new ArrayList<>();
    private boolean enableInheritProperty;
    private boolean enableExtendProperty;

    public List<Plugin> getPlugins() {
        return plugins;
    }

    public void setPlugins(List<Plugin> plugins) {
        this.plugins = plugins;
    }

    public boolean isEnableInheritProperty() {
        return enableInheritProperty;
    }

    public void setEnableInheritProperty(boolean enableInheritProperty) {
        this.enableInheritProperty = enableInheritProperty;
    }

    public boolean isEnableExtendProperty() {
        return enableExtendProperty;
    }

    public void setEnableExtendProperty(boolean enableExtendProperty) {
        this.enableExtendProperty = enableExtendProperty;
    }

}
