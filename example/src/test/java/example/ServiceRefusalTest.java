package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDException;
import kd.bos.mservice.result.ServiceResult;

/** Calls the app's services refuse: names ServiceFactory does not know or cannot build, and arguments the services check. */
class ServiceRefusalTest {

    static Start.Outcome call(String service) throws IOException {
        JSONObject run = FormRuns.sample("j16-open-period.json");
        run.put("service", JSON.parseObject(service));
        return Start.run(run.toJSONString());
    }

    @Test
    void unknownOrUnbuildableServicesAndMethodsAreRefused() {
        RuntimeException unknown = assertThrows(RuntimeException.class, () -> call("{\"name\": \"NoSuchService\", \"method\": \"run\"}"));
        assertEquals("NoSuchService对应的服务实现在FAFApplication未找到。", unknown.getMessage());
        // registered in ServiceFactory, but the app has no implementation of it
        IllegalStateException noClass = assertThrows(IllegalStateException.class, () -> call("{\"name\": \"FAFDimensionService\", \"method\": \"run\"}"));
        assertTrue(noClass.getMessage().contains("kd.macc.faf.mservice.FAFDimensionServiceImpl"));
        KDException noMethod = assertThrows(KDException.class, () -> call("{\"name\": \"PeriodCtrlService\", \"method\": \"openPeriod\", \"args\": [\"3002\"]}"));
        assertTrue(noMethod.getMessage().contains("has no method openPeriod"));
    }

    @Test
    void periodControlRefusesMissingArguments() throws IOException {
        Start.Outcome outcome = call("{\"name\": \"PeriodCtrlService\", \"method\": \"createCtrlRecord\", \"args\": [1001, 2001, 100, 703, \"\"]}");
        assertNull(((ServiceResult<?>) outcome.result).getData());
        assertTrue(outcome.changed.isEmpty());
        outcome = call("{\"name\": \"PeriodCtrlService\", \"method\": \"batchCheckPeriod\", \"args\": [2001, [], [701]]}");
        assertEquals("orgIds is empty", JSON.parseObject((String) ((ServiceResult<?>) outcome.result).getData()).getString("errorMsg"));
        outcome = call("{\"name\": \"PeriodCtrlService\", \"method\": \"batchCheckPeriodByPair\", \"args\": [2001, []]}");
        assertNull(((ServiceResult<?>) outcome.result).getData());
    }
}
