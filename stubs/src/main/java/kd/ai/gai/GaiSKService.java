// Stand-in for the AI platform's GaiSKService (cloud "ai", app "gai"): creates and deletes knowledge-base schemas in
// GaiKnowledgeBase. Served to every run by the start (example.ServiceRun), as the platform serves the app.
package kd.ai.gai;

import java.util.Map;

import com.alibaba.fastjson.JSON;

public class GaiSKService {

    /** @param params schema JSON (repoNumber, repoName, fields, vectorModel, ...); returns the schema number (repoNumber). */
    public String saveSchema(String params) {
        Map<String, Object> schema = JSON.parseObject(params);
        Object repoNumber = schema.get("repoNumber");
        if (repoNumber == null || String.valueOf(repoNumber).isEmpty()) {
            throw new IllegalArgumentException("repoNumber is empty");
        }
        return GaiKnowledgeBase.saveSchema(String.valueOf(repoNumber), schema);
    }

    public boolean delSchema(String schemaNumber) {
        return GaiKnowledgeBase.delSchema(schemaNumber);
    }
}
