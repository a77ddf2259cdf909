// Stand-in for the consolidation app's BCMToFSAMsService (cloud "fi", app "bcm"): answers member lookups from the member
// rows of the app's member entities in the store. Served to every run by the start (example.ServiceRun), as the platform serves the app.
package kd.fi.bcm;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class BCMToFSAMsService {

    /**
     * The members of a dimension of a consolidation model: the rows of its member entity whose dimension is dimId (the
     * last four arguments, null, null, false and null where the project calls it, narrow nothing here).
     *
     * @param moduleId      the consolidation model
     * @param orgViewId     the organisation view (not used for the members looked up here)
     * @param dimEntityName the dimension's member entity
     * @param dimId         the dimension
     * @return member number -> JSON of the member: id, number, name, storageType
     */
    public Map<String, String> loadDimensionMembers(Long moduleId, Long orgViewId, String dimEntityName, Long dimId,
                                                    Object option1, Object option2, boolean flag, Object option3) {
        Map<String, String> members = new LinkedHashMap<>();
        for (DynamicObject row : MemoryStore.get().query(dimEntityName, new QFilter("dimension", "=", dimId).toArray())) {
            JSONObject member = new JSONObject(true);
            member.put("id", row.getPkValue());
            member.put("number", row.getString("number"));
            member.put("name", row.getString("name"));
            member.put("storageType", row.getString("storagetype"));
            members.put(row.getString("number"), member.toJSONString());
        }
        return members;
    }
}
