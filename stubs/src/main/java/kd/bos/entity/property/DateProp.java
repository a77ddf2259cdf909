// Stand-in for the Kingdee Cosmic platform's DateProp: a date field (day precision), a kind of date-time field.
package kd.bos.entity.property;

public class DateProp extends DateTimeProp {

    public DateProp() {
    }

    public DateProp(String name) {
        super(name);
    }
}
