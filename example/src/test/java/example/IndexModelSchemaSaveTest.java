package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

/** J35: save of the index-model scheme with FAFIndexModelSchemaSaveOp (adds FAFIndexModelSchemaSaveValidator). */
class IndexModelSchemaSaveTest {

    @Test
    void aSchemeOfAnIndexModelSaves() {
        Start.Outcome outcome = Start.run("{\"rows\": {\"pa_anasystemsetting\": [{\"id\": 1, \"number\": \"A01\"}],"
                + " \"faf_indexmodel\": [{\"id\": 71, \"number\": \"IM1\", \"system\": 1, \"tablenumberview\": \"faf_im1\"}]},"
                + " \"register\": {\"faf_indexmodelschema.save\": [\"kd.macc.faf.fas.FAFIndexModelSchemaSaveOp\"]},"
                + " \"operation\": {\"entity\": \"faf_indexmodelschema\", \"key\": \"save\", \"data\": [{"
                + " \"number\": \"scheme1\", \"name\": \"方案\", \"system\": {\"id\": 1}, \"indexmodel\": {\"id\": 71},"
                + " \"entryentity\": [{\"dimension\": {\"id\": 11}, \"filtervalue\": \"100\"}]}]}}");
        assertTrue(((OperationResult) outcome.result).isSuccess(), outcome.printed.toString());
        DynamicObject scheme = outcome.changed("faf_indexmodelschema").get(0);
        assertEquals("scheme1", scheme.getString("number"));
        assertEquals(71L, scheme.getDynamicObject("indexmodel").getPkValue());
    }
}
