// Stand-in for the DAAS data-service client the industry sync calls (a server that cannot be had): each query answers
// {"data": [...]} with the records registered for that query whose stock code (stock_code or thscode), report date and,
// for indexQuery, change type match, paged by offset and limit.
package kd.macc.faf.industry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class IndustryUtil {

    /** query name (e.g. "plQuery") -> records; a record holds stock_code or thscode, report_date, change_type and values. */
    private static final Map<String, List<JSONObject>> RECORDS = new ConcurrentHashMap<>();

    private IndustryUtil() {
    }

    public static void register(String query, JSONObject record) {
        RECORDS.computeIfAbsent(query, k -> new CopyOnWriteArrayList<>()).add(record);
    }

    public static void clear() {
        RECORDS.clear();
    }

    public static JSONObject indexQuery(String stockCode, String changeType, String reportDate, int offset, int limit) {
        return answer("indexQuery", stockCode, changeType, reportDate, offset, limit);
    }

    public static JSONObject bsNonFlowAssetsQuery(String stockCode, String reportDate, int offset, int limit) {
        return answer("bsNonFlowAssetsQuery", stockCode, null, reportDate, offset, limit);
    }

    public static JSONObject bsFlowDebtQuery(String stockCode, String reportDate, int offset, int limit) {
        return answer("bsFlowDebtQuery", stockCode, null, reportDate, offset, limit);
    }

    public static JSONObject bsNonFlowDebtQuery(String stockCode, String reportDate, int offset, int limit) {
        return answer("bsNonFlowDebtQuery", stockCode, null, reportDate, offset, limit);
    }

    public static JSONObject bsOwnerEquityQuery(String stockCode, String reportDate, int offset, int limit) {
        return answer("bsOwnerEquityQuery", stockCode, null, reportDate, offset, limit);
    }

    public static JSONObject plQuery(String stockCode, String reportDate, int offset, int limit) {
        return answer("plQuery", stockCode, null, reportDate, offset, limit);
    }

    public static JSONObject cfQuery(String stockCode, String reportDate, int offset, int limit) {
        return answer("cfQuery", stockCode, null, reportDate, offset, limit);
    }

    public static JSONObject plSqQuery(String stockCode, String reportDate, int offset, int limit) {
        return answer("plSqQuery", stockCode, null, reportDate, offset, limit);
    }

    public static JSONObject cfSqQuery(String stockCode, String reportDate, int offset, int limit) {
        return answer("cfSqQuery", stockCode, null, reportDate, offset, limit);
    }

    private static JSONObject answer(String query, String stockCode, String changeType, String reportDate, int offset, int limit) {
        List<JSONObject> matched = new ArrayList<>();
        for (JSONObject r : RECORDS.getOrDefault(query, new ArrayList<>())) {
            boolean code = Objects.equals(stockCode, r.getString("stock_code")) || Objects.equals(stockCode, r.getString("thscode"));
            boolean date = reportDate == null || !r.containsKey("report_date") || reportDate.equals(r.getString("report_date"));
            boolean type = changeType == null || !r.containsKey("change_type") || changeType.equals(r.getString("change_type"));
            if (code && date && type) {
                matched.add(r);
            }
        }
        JSONArray data = new JSONArray();
        for (int i = Math.max(offset, 0); i < matched.size() && data.size() < limit; i++) {
            data.add(matched.get(i));
        }
        JSONObject result = new JSONObject();
        result.put("data", data);
        return result;
    }
}
