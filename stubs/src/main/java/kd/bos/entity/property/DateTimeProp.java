// Stand-in for the Kingdee Cosmic platform's DateTimeProp: a date-and-time field.
package kd.bos.entity.property;

import java.util.Date;

import kd.bos.dataentity.metadata.ISimpleProperty;

public class DateTimeProp extends FieldProp implements ISimpleProperty {

    public DateTimeProp() {
        setPropertyType(Date.class);
    }

    public DateTimeProp(String name) {
        super(name, Date.class);
    }
}
