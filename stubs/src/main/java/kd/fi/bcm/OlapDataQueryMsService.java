// Stand-in for the consolidation app's OlapDataQueryMsService (cloud "fi", app "bcm"): answers cell queries from the
// cube of the model kept in OlapCubeStore (catalog = model number). Served to every run by the start (example.ServiceRun), as the platform serves the app.
package kd.fi.bcm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.olap.dataSources.MemoryCube;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapCubeStore;
import kd.bos.olap.dataSources.OlapDataReader;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.olap.metadata.StringMetadataBuilder;

public class OlapDataQueryMsService {

    /**
     * @param modelNum the consolidation model (the cube's catalog)
     * @param param    JSON: fixDim (dimension -> member), filters ([{dim, scope, val: [members]}], members themselves)
     * @return success, message, and data: dimension (the cube's dimensions) and datas (rows of members then the value)
     */
    public Map<String, Object> queryData(String modelNum, String param) {
        Map<String, Object> result = new LinkedHashMap<>();
        MemoryCube cube = OlapCubeStore.getCube(modelNum);
        if (cube == null) {
            result.put("success", Boolean.FALSE);
            result.put("message", "model not exists: " + modelNum);
            return result;
        }
        JSONObject p = JSON.parseObject(param);
        Map<String, List<String>> members = new LinkedHashMap<>();
        JSONObject fixDim = p.getJSONObject("fixDim");
        if (fixDim != null) {
            fixDim.forEach((dim, member) -> members.computeIfAbsent(dim, k -> new ArrayList<>()).add(String.valueOf(member)));
        }
        JSONArray filters = p.getJSONArray("filters");
        if (filters != null) {
            for (Object f : filters) {
                JSONObject filter = (JSONObject) f;
                members.computeIfAbsent(filter.getString("dim"), k -> new ArrayList<>())
                        .addAll(filter.getJSONArray("val").toJavaList(String.class));
            }
        }
        List<String> dims = cube.getDimensions();
        SelectCommandInfo query = new SelectCommandInfo();
        query.addMeasures(cube.getMeasures().get(0));
        query.addDims(dims.toArray(new String[0]));
        members.forEach((dim, list) -> query.addFilter(dim, list.toArray(new String[0])));
        OlapConnection connection = new OlapConnection(modelNum);
        connection.Open();
        List<List<Object>> datas = new ArrayList<>();
        try {
            OlapDataReader reader = new OlapCommand(connection, query).executeReader(StringMetadataBuilder.INSTANCE);
            Object[] cell = new Object[dims.size() + 1];
            while (reader.next()) {
                reader.getValues(cell);
                List<Object> row = new ArrayList<>(dims.size() + 1);
                for (int i = 0; i < dims.size(); i++) {
                    row.add(cell[i + 1]);
                }
                row.add(cell[0]);
                datas.add(row);
            }
        } finally {
            connection.Close();
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("dimension", dims);
        data.put("datas", datas);
        result.put("success", Boolean.TRUE);
        result.put("data", data);
        return result;
    }
}
