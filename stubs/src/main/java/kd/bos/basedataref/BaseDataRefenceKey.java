// Stand-in for the Kingdee Cosmic platform's BaseDataRefenceKey: where a base-data row is referenced (entity, field).
package kd.bos.basedataref;

import java.util.Objects;

public class BaseDataRefenceKey {

    private final String refEntityKey;
    private final String refPropKey;

    public BaseDataRefenceKey(String refEntityKey, String refPropKey) {
        this.refEntityKey = refEntityKey;
        this.refPropKey = refPropKey;
    }

    public String getRefEntityKey() {
        return refEntityKey;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BaseDataRefenceKey)) {
            return false;
        }
        BaseDataRefenceKey other = (BaseDataRefenceKey) o;
        return Objects.equals(refEntityKey, other.refEntityKey) && Objects.equals(refPropKey, other.refPropKey);
    }

    @Override
    public int hashCode() {
        return Objects.hash(refEntityKey, refPropKey);
    }

    @Override
    public String toString() {
        return refEntityKey + "." + refPropKey;
    }
}
