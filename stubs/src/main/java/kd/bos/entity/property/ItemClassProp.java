// Stand-in for the Kingdee Cosmic platform's ItemClassProp: a reference whose entity is chosen per row by a
// companion type field (an ItemClassTypeProp named by getTypePropName).
package kd.bos.entity.property;

public class ItemClassProp extends BasedataProp {

    private String typePropName;

    public String getTypePropName() {
        return typePropName;
    }

    public void setTypePropName(String typePropName) {
        this.typePropName = typePropName;
    }
}
