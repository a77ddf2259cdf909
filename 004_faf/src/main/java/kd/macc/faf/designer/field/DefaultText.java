package kd.macc.faf.designer.field;

/** A text default value. */
public class DefaultText extends DefaultField {

    private static final long serialVersionUID = 1L;

    private final String value;

    public DefaultText(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public FieldType getType() {
        return FieldType.TEXT;
    }
}
