/*
 * Gives vector processors shared behaviour: deleting records by id through VectorSchemaHelper, and
 * building generic field definitions.
 */
package kd.macc.faf.vector.processor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.macc.faf.vector.VectorSchemaHelper;

public abstract class AbstractVectorProcessor implements IVectorProcessor{

    @Override
    public void deleteData(String schemaNumber, List<Object> dataIdList) {
        VectorSchemaHelper.batchDelKnowledge(schemaNumber, dataIdList);
    }

    protected List<Map<String, Object>> createFields(int fieldCount) {
        List<Map<String, Object>> fields = new ArrayList<>(fieldCount);
        // One global id is drawn per field in a single call. Keys and names are numbered from 0,
        // so a count of 2 gives fieldKey0 and fieldKey1. Every field is a string with full-text
        // and vector indexing enabled.
        long[] fieldIds = DB.genGlobalLongIds(fieldCount);

        for(int i = 0; i < fieldCount; ++i) {
            Map<String, Object> field = new HashMap<>(16);
            field.put("fieldId", fieldIds[i]);
            field.put("fieldKey", "fieldKey" + i);
            field.put("fieldName", "fieldName" + i);
            field.put("fieldType", "string");
            field.put("fullIndexEnable", true);
            field.put("vectorIndexEnable", true);
            fields.add(field);
        }

        return fields;
    }
}
