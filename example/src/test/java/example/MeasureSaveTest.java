package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;

/** J5: save of pa_measure with FAFMeasureSaveValidator registered on it. */
class MeasureSaveTest {

    static String run(String number, long system) {
        return "{\"rows\": {\"pa_anasystemsetting\": [{\"id\": 1, \"number\": \"S1\"}, {\"id\": 2, \"number\": \"S2\"}],"
                + " \"pa_dimension\": [{\"id\": 11, \"number\": \"org\", \"system\": 1}]},"
                + " \"register\": {\"pa_measure.save\": [\"kd.macc.faf.system.validate.FAFMeasureSaveValidator\"]},"
                + " \"operation\": {\"entity\": \"pa_measure\", \"key\": \"save\","
                + " \"data\": [{\"number\": \"" + number + "\", \"name\": \"m\", \"system\": {\"id\": " + system + "}}]}}";
    }

    @Test
    void numberOfADimensionInTheSameSystemIsRefused() {
        Start.Outcome outcome = Start.run(run("org", 1));
        assertFalse(((OperationResult) outcome.result).isSuccess());
        assertTrue(outcome.printed.toString().contains("“编号”已存在。"));
        assertTrue(outcome.changed.isEmpty());

        outcome = Start.run(run("org", 2));
        assertTrue(((OperationResult) outcome.result).isSuccess());
        outcome = Start.run(run("amount", 1));
        assertTrue(((OperationResult) outcome.result).isSuccess());
        assertEquals("amount", outcome.changed("pa_measure").get(0).getString("number"));
    }
}
