package kd.macc.faf.designer.field;

import java.util.Date;

/** A date default value. */
public class DefaultDate extends DefaultField {

    private static final long serialVersionUID = 1L;

    private final Date date;

    public DefaultDate(Date date) {
        this.date = date;
    }

    public Date getDate() {
        return date;
    }

    @Override
    public FieldType getType() {
        return FieldType.DATE;
    }
}
