/*
 * Lists financial index categories, each with a metric number and a localized name, and resolves a
 * category's name from a 1-based position.
 */
package kd.macc.faf.enums;

import java.util.Arrays;
import java.util.List;

public enum IndexVectorEnum {
    PROFIT("metric03", new MultiLangEnumBridge(
            "盈利能力", "IndexVectorEnum_0", "macc-faf-common")),
    ASSETS("metric05", new MultiLangEnumBridge(
            "资产质量", "IndexVectorEnum_1", "macc-faf-common")),
    SOLVENCY("metric01", new MultiLangEnumBridge(
            "偿债能力", "IndexVectorEnum_2", "macc-faf-common")),
    GROWTH("metric02", new MultiLangEnumBridge(
            "成长能力", "IndexVectorEnum_3", "macc-faf-common")),
    OPERATIONAL("metric04", new MultiLangEnumBridge(
            "营运能力", "IndexVectorEnum_4", "macc-faf-common")),
    CASHFLOW("metric06", new MultiLangEnumBridge(
            "现金流", "IndexVectorEnum_5", "macc-faf-common")),
    ENTIRETY("metricZTBX", new MultiLangEnumBridge(
            "整体表现", "IndexVectorEnum_6", "macc-faf-common")),
    ;



    /**
     * The order differs from declaration order, with OPERATIONAL second. getName(int) depends on
     * this order, so reordering changes which name a position returns.
     */
    public static final List<IndexVectorEnum> DIMENSION_ENUMS = Arrays.asList(PROFIT, OPERATIONAL, ASSETS, SOLVENCY, GROWTH, CASHFLOW, ENTIRETY);

    String number;
    MultiLangEnumBridge name;

    private IndexVectorEnum(String number, MultiLangEnumBridge name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name.loadKDString();
    }

    /**
     * indexId is 1-based. 2 returns OPERATIONAL's name and 7 returns ENTIRETY's, while 0,
     * negatives and anything above the list size give an empty string.
     */
    public static String getName(int indexId) {
        if (indexId >= 1 && indexId <= DIMENSION_ENUMS.size()) {
            return DIMENSION_ENUMS.get(indexId - 1).getName();
        }
        return "";
    }

}
