/*
 * Reads the ai_asstacttype configuration through the query service. It finds which flex fields
 * carry measures and which base data entity a given flex field refers to.
 */
package kd.macc.faf.datasync;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.helper.BizVoucherHelper;

public class DataSyncBusinessHelper {


    /**
     * Maps each measure flex field, prefixed by addPrefix, to its name, prefixed by addNamePrefix.
     * Rows with an empty flex field are skipped, and a repeated flex field keeps the last row
     * read.
     */
    public static Map<String, String> getAIasstacttypeMeasureFields() {
        Map<String, String> fieldsMap = new HashMap<>(10);
        // 3金额，5数量
        QFilter qFilter = new QFilter("datatype", "in", new String[]{"3", "5"});
        DataSet dataSet = QueryServiceHelper.queryDataSet("faf_sync_query_ai_asstacttype", "ai_asstacttype", "flexfiled,name,datatype,valuesource,assistanttype", qFilter.toArray(), null);
        try (dataSet) {
            for (Row row : dataSet) {
                String number =  row.getString("flexfiled");
                String name = row.getString("name");
                if (StringUtils.isNotEmpty(number)) {
                   fieldsMap.put(BizVoucherHelper.addPrefix(number), BizVoucherHelper.addNamePrefix(name));
                }
            }
        }
        return fieldsMap;
    }

    /**
     * Reads at most one row. When the flex field has no row it returns an empty string, which
     * differs from the null that getAIasstacttypeBaseEntityId returns for an unmapped datatype.
     */
    public static String getAIasstacttypeBaseEntiyIdMap(String flexfiled) {
        QFilter qFilter = new QFilter("flexfiled", "=", flexfiled);
        DataSet dataSet = QueryServiceHelper.queryDataSet("faf_sync_query_ai_asstacttype", "ai_asstacttype",
            "datatype,valuesource", qFilter.toArray(), null, 1);
        try (dataSet) {
            if (!dataSet.hasNext()) {
                return "";
            }
            return getAIasstacttypeBaseEntityId(dataSet.next());
        }
    }

    /**
     * Datatype "1" takes the entity id from valuesource, "2" maps to bos_assistantdata_detail, and
     * any other value gives null. A null datatype makes the String switch throw a
     * NullPointerException.
     */
    public static String getAIasstacttypeBaseEntityId(Row row) {
        String baseEntityId;
        String datatype = row.getString("datatype");
        switch (datatype) {
            case "1":
                baseEntityId = row.getString("valuesource");
                break;
            case "2":
                baseEntityId = "bos_assistantdata_detail";
                break;
            default:
                baseEntityId = null;
                break;
        }
        return baseEntityId;
    }

}
