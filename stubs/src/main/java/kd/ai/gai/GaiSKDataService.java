// Stand-in for the AI platform's GaiSKDataService (cloud "ai", app "gai"): adds and deletes knowledge rows of a schema
// in GaiKnowledgeBase. Served to every run by the start (example.ServiceRun), as the platform serves the app.
package kd.ai.gai;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class GaiSKDataService {

    /** @param params JSON {schemaNumber, fieldKeys, data: rows of values in fieldKeys order} */
    public String batchAddKnowledge(String params) {
        JSONObject json = JSON.parseObject(params);
        List<String> fieldKeys = json.getJSONArray("fieldKeys").toJavaList(String.class);
        List<List<Object>> rows = new ArrayList<>();
        JSONArray data = json.getJSONArray("data");
        for (int i = 0; i < data.size(); i++) {
            rows.add(new ArrayList<>(data.getJSONArray(i)));
        }
        GaiKnowledgeBase.add(json.getString("schemaNumber"), fieldKeys, rows);
        return String.valueOf(rows.size());
    }

    /** @param params JSON {schemaNumber, knoDataIds}; returns how many rows were deleted. */
    public String batchDeleteKnowledge(String params) {
        JSONObject json = JSON.parseObject(params);
        return String.valueOf(GaiKnowledgeBase.delete(json.getString("schemaNumber"), new ArrayList<>(json.getJSONArray("knoDataIds"))));
    }
}
