// Stand-in for the Kingdee Cosmic platform's DateTimeField: a date-and-time field definition.
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.DateTimeProp;

public class DateTimeField extends Field<DateTimeProp> {

    private int timeZoneTransType;

    public int getTimeZoneTransType() {
        return timeZoneTransType;
    }

    public void setTimeZoneTransType(int timeZoneTransType) {
        this.timeZoneTransType = timeZoneTransType;
    }

}
