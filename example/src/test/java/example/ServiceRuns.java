package example;

import java.io.IOException;

import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;

/** Runs with the "entities" and "sql" keys leave metadata and tables behind in the process: tests forget them after. */
final class ServiceRuns {

    private ServiceRuns() {
    }

    static void forget(String sample) throws IOException {
        JSONObject entities = FormRuns.sample(sample).getJSONObject("entities");
        if (entities != null) {
            entities.keySet().forEach(EntityMetadataCache::removeDataEntityType);
        }
        DB.clear();
    }
}
