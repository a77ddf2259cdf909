/*
 * Lists assessment tags by numeric id with localized names and looks up a tag's name by id.
 */
package kd.macc.faf.enums;

import java.util.Arrays;
import java.util.List;

public enum TagVectorEnum {
    ONE_PROFIT_AND_FIVE_RATES_FINISH(10003l, new MultiLangEnumBridge(
            "一利五率考核指标完成情况", "TagVectorEnum_0", "macc-faf-common")),
    ONE_PROFIT_AND_FIVE_RATES(10002l, new MultiLangEnumBridge(
            "一利五率", "TagVectorEnum_1", "macc-faf-common")),
    SASAC_RATES_FINISH(10001l, new MultiLangEnumBridge(
            "国资委的考核指标完成情况", "TagVectorEnum_2", "macc-faf-common")),
    ;

    public static final List<TagVectorEnum> TAG_ENUMS = Arrays.asList(ONE_PROFIT_AND_FIVE_RATES_FINISH, ONE_PROFIT_AND_FIVE_RATES, SASAC_RATES_FINISH);

    long id;
    MultiLangEnumBridge name;

    private TagVectorEnum(long id, MultiLangEnumBridge name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name.loadKDString();
    }

    /**
     * Linear search over values(). 10002 gives ONE_PROFIT_AND_FIVE_RATES's name, while an id with
     * no constant gives an empty string rather than null or an exception.
     */
    public static String getName(long id) {
        for (TagVectorEnum tag : TagVectorEnum.values()) {
            if (tag.getId() == id) {
                return tag.getName();
            }
        }
        return "";
    }
}
