// Stand-in for the Kingdee Cosmic platform's BasedataEntityType: the type of a base-data entity, which names its name field.
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {

    private String nameProperty = "name";
    private String numberProperty = "number";

    public BasedataEntityType() {
    }

    public BasedataEntityType(String name) {
        super(name);
    }

    /** The field holding a row's name (shown when the row is referenced). */
    public String getNameProperty() {
        return nameProperty;
    }

    public void setNameProperty(String nameProperty) {
        this.nameProperty = nameProperty;
    }

    /** The field holding a row's number. */
    public String getNumberProperty() {
        return numberProperty;
    }

    public void setNumberProperty(String numberProperty) {
        this.numberProperty = numberProperty;
    }
}
