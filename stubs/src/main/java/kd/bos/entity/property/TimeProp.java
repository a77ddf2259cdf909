// Stand-in for the Kingdee Cosmic platform's TimeProp: a time-of-day field (seconds of the day).
package kd.bos.entity.property;

public class TimeProp extends FieldProp {

    public TimeProp() {
        setPropertyType(Integer.class);
    }

    public TimeProp(String name) {
        super(name, Integer.class);
    }
}
