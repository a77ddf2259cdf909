// Stand-in for the AI platform's (ai.gai) knowledge base: vector schemas and their knowledge rows, kept in this process.
package kd.ai.gai;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GaiKnowledgeBase {

    private static final Map<String, Map<String, Object>> SCHEMAS = new LinkedHashMap<>();
    // schema number -> knowledge id -> field values by field key
    private static final Map<String, Map<String, Map<String, Object>>> KNOWLEDGE = new LinkedHashMap<>();

    static synchronized String saveSchema(String schemaNumber, Map<String, Object> schema) {
        SCHEMAS.put(schemaNumber, schema);
        KNOWLEDGE.computeIfAbsent(schemaNumber, k -> new LinkedHashMap<>());
        return schemaNumber;
    }

    static synchronized boolean delSchema(String schemaNumber) {
        KNOWLEDGE.remove(schemaNumber);
        return SCHEMAS.remove(schemaNumber) != null;
    }

    static synchronized void add(String schemaNumber, List<String> fieldKeys, List<List<Object>> rows) {
        Map<String, Map<String, Object>> rowsById = knowledgeOf(schemaNumber);
        int idIndex = fieldKeys.indexOf("id");
        for (List<Object> row : rows) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (int i = 0; i < fieldKeys.size() && i < row.size(); i++) {
                values.put(fieldKeys.get(i), row.get(i));
            }
            String id = String.valueOf(idIndex >= 0 ? row.get(idIndex) : rowsById.size() + 1);
            rowsById.put(id, values);
        }
    }

    static synchronized int delete(String schemaNumber, List<Object> ids) {
        Map<String, Map<String, Object>> rowsById = knowledgeOf(schemaNumber);
        int count = 0;
        for (Object id : ids) {
            if (rowsById.remove(String.valueOf(id)) != null) {
                count++;
            }
        }
        return count;
    }

    private static Map<String, Map<String, Object>> knowledgeOf(String schemaNumber) {
        Map<String, Map<String, Object>> rowsById = KNOWLEDGE.get(schemaNumber);
        if (rowsById == null) {
            throw new IllegalStateException("knowledge schema not found: " + schemaNumber);
        }
        return rowsById;
    }

    /** The schema's knowledge rows by id (a copy), for the start and tests to look at. */
    public static synchronized Map<String, Map<String, Object>> knowledge(String schemaNumber) {
        return new LinkedHashMap<>(knowledgeOf(schemaNumber));
    }

    public static synchronized void clear() {
        SCHEMAS.clear();
        KNOWLEDGE.clear();
    }
}
