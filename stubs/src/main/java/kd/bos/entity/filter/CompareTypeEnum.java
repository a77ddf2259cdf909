// Stand-in for the Kingdee Cosmic platform's CompareTypeEnum: the compare types of a filter row, by id.
package kd.bos.entity.filter;

public enum CompareTypeEnum {

    EQUAL("67", "等于"),
    NOTEQUAL("83", "不等于"),
    GREATER("62", "大于"),
    GREATEROREQUAL("63", "大于或等于"),
    LESS("60", "小于"),
    LESSOREQUAL("61", "小于或等于"),
    LIKE("59", "包含"),
    NOTLIKE("58", "不包含"),
    STARTWITH("211", "以...开始"),
    ENDWITH("212", "以...结束"),
    IN("17", "在...之中"),
    NOTIN("18", "不在...之中"),
    ISNULL("36", "为空"),
    ISNOTNULL("9", "不为空"),
    CHECKBOXEQUAL("105", "等于"),
    CHECKBOXIN("106", "在...之中"),
    COMBOBOXISNULL("107", "为空");

    private final String id;
    private final String name;

    CompareTypeEnum(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The compare type of an id, or null when the id is unknown. */
    public static CompareTypeEnum getById(String id) {
        for (CompareTypeEnum e : values()) {
            if (e.id.equals(id)) {
                return e;
            }
        }
        return null;
    }
}
