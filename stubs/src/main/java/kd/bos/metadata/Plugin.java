// Stand-in for the Kingdee Cosmic platform's Plugin: a plug-in registered on a form, list or operation (class name, description, enabled).
package kd.bos.metadata;

public class Plugin implements java.io.Serializable {

    private String className;
    private String description;
    private boolean enabled;

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

}
