package kd.macc.faf.designer.field;

import java.util.Map;

/** An enum default value: the chosen value and the dimension's enum values (value to title) it is one of. */
public class DefaultCombo extends DefaultField {

    private static final long serialVersionUID = 1L;

    private final String value;
    private final Map<String, String> comboEnumMap;

    public DefaultCombo(String value, Map<String, String> comboEnumMap) {
        this.value = value;
        this.comboEnumMap = comboEnumMap;
    }

    public String getValue() {
        return value;
    }

    public Map<String, String> getComboEnumMap() {
        return comboEnumMap;
    }

    @Override
    public FieldType getType() {
        return FieldType.COMBO;
    }
}
