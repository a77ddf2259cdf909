// Stand-in for the Kingdee Cosmic platform's FilterScheme: a filter scheme a user saved on a form (its JSON).
package kd.bos.entity.filter;

import java.io.Serializable;

public class FilterScheme implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String scheme;
    private boolean isDefault;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /** The scheme as JSON, with the custom filter values under "custfilters". */
    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }
}
