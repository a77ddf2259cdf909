/*
 * Ways a dimension value can be chosen (source dimension, mapping, constant, column to row), each
 * with a string code and multilingual text. A constant can become a combo box item and can report
 * which form control keys to show for that choice.
 */
package kd.macc.faf.enums;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.ComboItem;
import kd.bos.multilang.MultiLangEnumBridge;

public enum DimensionSelectTypeEnum {

    SOURCE_DIMENSION("1", new MultiLangEnumBridge( "数据源维度", "DimensionSelectTypeEnum_0","macc-faf-common")), 
    MAPPING("2", new MultiLangEnumBridge( "映射关系","DimensionSelectTypeEnum_1", "macc-faf-common")), 
    CONSTANT("3", new MultiLangEnumBridge( "常量", "DimensionSelectTypeEnum_2","macc-faf-common")), 
    COL2ROW("5", new MultiLangEnumBridge( "列转行", "DimensionSelectTypeEnum_3","macc-faf-common"));

    private DimensionSelectTypeEnum(final String code, final MultiLangEnumBridge bridge) {
        this.code = code;
        this.bridge = bridge;
    }

    /**
     * Exact match; a null or unknown code throws KDBizException, and since the codes skip "4", "4"
     * throws too.
     */
    public static DimensionSelectTypeEnum getEnumByCode(final String code) {
        for (DimensionSelectTypeEnum enums : DimensionSelectTypeEnum.values()) {
            if (enums.getCode().equals(code)) {
                return enums;
            }
        }
        throw new KDBizException("not exit DimensionSelectTypeEnum by "+code);
    }

    private final String code;

    private final MultiLangEnumBridge bridge;

    public String getCode() {
        return code;
    }

    public String getText() {
        return bridge.loadKDString();
    }

    /**
     * Builds a new item on each call, with the code as value and the current text as caption.
     */
    public ComboItem toComboItem() {
        final ComboItem item = new ComboItem();
        item.setValue(getCode());
        item.setCaption(new LocaleString(getText()));
        return item;
    }

    public String[] getShowControlKey() {
        // Each of the first three choices shows one control; COL2ROW gets an empty array, so no
        // extra control is shown for it.
        switch (this) {
            case SOURCE_DIMENSION:
                return new String[] {"dimensionfieldname"};
            case MAPPING:
                return new String[] {"mappingrelationship"};
            case CONSTANT:
                return new String[] {"dimdefaultvaluename"};
            default:
                return new String[0];
        }
    }
}
