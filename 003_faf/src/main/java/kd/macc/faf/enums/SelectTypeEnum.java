/*
 * Defines how a measure obtains its value: by condition, constant, source measure field, source
 * dimension field or column-to-row. For each it supplies a localized label, a combo item and a
 * control key to show. The single-type import of kd.bos.multilang.MultiLangEnumBridge takes
 * precedence over the same-named class in this package, so labels here use the platform bridge.
 */
package kd.macc.faf.enums;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.ComboItem;
import kd.bos.multilang.MultiLangEnumBridge;

public enum SelectTypeEnum {
    CONDITION("1",new MultiLangEnumBridge("条件取值", "SelectTypeEnum_0", "macc-faf-common")),//条件取值
    CONSTANT("2",new MultiLangEnumBridge("常量", "SelectTypeEnum_1", "macc-faf-common")),//常量
    MEASUREFIELD("3",new MultiLangEnumBridge("数据源度量", "SelectTypeEnum_2", "macc-faf-common")),//数据源度量字段
    DIMMEASUREFIELD("4",new MultiLangEnumBridge("数据源维度", "SelectTypeEnum_3", "macc-faf-common")),//数据源维度字段
    COL2ROW("5",new MultiLangEnumBridge("列转行", "SelectTypeEnum_4", "macc-faf-common")),//列转行
    ;

    private final String code;

    private final MultiLangEnumBridge bridge;

    private SelectTypeEnum(String code, MultiLangEnumBridge bridge) {
        this.code = code;
        this.bridge = bridge;
    }



    /**
     * Null or unknown codes throw KDBizException, and the message carries the code.
     */
    public static SelectTypeEnum getEnum(String code) {
        //获取枚举对象的方法，参数为一个编码。
        for (SelectTypeEnum value : SelectTypeEnum.values()) {
            if (value.getCode().equals(code)) {
                return value;
            }
        }

        throw new KDBizException(String.format("measure selecttype not exist %s.", code));
    }

    public String getCode() {
        return code;
    }

    public String getText() {
        return bridge.loadKDString();
    }

    /**
     * The combo value is the code and the caption is the text resolved at call time, so item
     * values match what getEnum accepts.
     */
    public ComboItem toComboItem() {
        ComboItem item = new ComboItem();
        item.setValue(getCode());
        item.setCaption(new LocaleString(getText()));
        return item;
    }

    /**
     * Returns the control key paired with this select type; for example, CONSTANT gives
     * measuredefaultvalue. Every current constant has a case, so the empty array is reached only
     * by a constant added without one.
     */
    public String[] getShowControlKey(){

        switch (this) {
            case CONDITION:
                return new String[]{"conditiondesc"};
            case CONSTANT:
                return new String[]{"measuredefaultvalue"};
            case MEASUREFIELD:
                return new String[]{"measurefield"};
            case DIMMEASUREFIELD:
                return new String[]{"dimmeasurefieldname"};
            case COL2ROW:
                return new String[]{"col2rowtxt"};
            default:
                return new String[]{};
        }

    }
}
