package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.MemoryStore;

/** J31: save and delete of pa_fasindex with FAFIndexSaveValidator and FAFIndexDeleteValidator registered on them. */
class IndexSaveDeleteTest {

    static String run(String key, String data) {
        return "{\"rows\": {\"pa_fasindex\": [{\"id\": 51, \"number\": \"revenue\", \"name\": \"收入\", \"category\": \"0\"},"
                + " {\"id\": 52, \"number\": \"cost\", \"name\": \"成本\", \"category\": \"0\"}],"
                + " \"faf_agentindex\": [{\"id\": 61, \"number\": \"AI01\", \"fasindex\": {\"id\": 51}}]},"
                + " \"register\": {\"pa_fasindex.save\": [\"kd.macc.faf.fas.FAFIndexSaveValidator\"],"
                + " \"pa_fasindex.delete\": [\"kd.macc.faf.fas.FAFIndexDeleteValidator\"]},"
                + " \"operation\": {\"entity\": \"pa_fasindex\", \"key\": \"" + key + "\", \"data\": [" + data + "]}}";
    }

    @Test
    void anIndexSavesAndOnlyAnUnreferencedOneIsDeleted() {
        Start.Outcome outcome = Start.run(run("save", "{\"number\": \"margin\", \"name\": \"毛利\", \"category\": \"1\"}"));
        assertTrue(((OperationResult) outcome.result).isSuccess(), outcome.printed.toString());
        assertEquals("margin", outcome.changed("pa_fasindex").get(0).getString("number"));

        outcome = Start.run(run("delete", "{\"id\": 51, \"number\": \"revenue\", \"name\": \"收入\"}"));
        assertFalse(((OperationResult) outcome.result).isSuccess());
        assertTrue(outcome.printed.toString().contains("指标 “收入”（revenue）已被引用，不能删除。"), outcome.printed.toString());
        assertTrue(MemoryStore.get().rows("pa_fasindex").containsKey(51L));

        outcome = Start.run(run("delete", "{\"id\": 52, \"number\": \"cost\", \"name\": \"成本\"}"));
        assertTrue(((OperationResult) outcome.result).isSuccess(), outcome.printed.toString());
        assertFalse(MemoryStore.get().rows("pa_fasindex").containsKey(52L));
        assertTrue(outcome.printed.toString().contains("  - pa_fasindex"));
    }
}
