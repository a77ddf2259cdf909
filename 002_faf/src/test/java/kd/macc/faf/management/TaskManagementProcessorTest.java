package kd.macc.faf.management;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.MemoryStore;
import kd.macc.faf.management.bo.param.request.TaskParam;
import kd.macc.faf.management.bo.result.TaskManagementResult;
import kd.macc.faf.management.enums.TaskOptTypeEnum;
import kd.macc.faf.management.exec.processor.manage.TaskManagementProcessor;
import kd.macc.faf.management.factory.TaskManagementProcessorFactory;
import kd.macc.faf.management.factory.TaskParamFactory;

/** J12: fetch tasks registered per org x period, then tracked by their sub-tasks; bad requests are refused. */
class TaskManagementProcessorTest {

    private static final String REGISTER = "{\"cloudId\":\"macc\",\"appId\":\"faf\",\"taskType\":\"1\",\"anaModelId\":5,"
            + "\"requestId\":88,\"creatorId\":10,\"orgPeriodIds\":[{\"orgId\":101,\"periodId\":202}],"
            + "\"businessKey\":\"sync\",\"taskExecType\":\"1\"}";

    @BeforeEach
    void setUp() {
        MemoryStore.get().clear();
        EntityMetadataCache.clear();
        RequestContext.get().setCurrUserId(10L);
        save("bos_coderule", "number", "faf_taskmanagement", "prefix", "RW", "seriallength", 4, "currentserial", 0);
        save("bos_org", "id", 101L, "number", "O1", "name", "华东公司");
        save("bd_period", "id", 202L, "number", "202401", "name", "2024年1期");
    }

    private static void save(String entity, Object... fieldValues) {
        DynamicObject row = MemoryStore.newRow(entity);
        for (int i = 0; i < fieldValues.length; i += 2) {
            row.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        MemoryStore.get().save(entity, row);
    }

    private static TaskManagementResult process(TaskOptTypeEnum type, String json) {
        TaskParam param = TaskParamFactory.get(type, json);
        TaskManagementProcessor<TaskParam> processor = TaskManagementProcessorFactory.get(type);
        return processor.process(param);
    }

    private static String update(String subTasks) {
        return "{\"requestId\":88,\"orgId\":101,\"periodId\":202,\"subTaskCount\":2,\"subTaskInfos\":[" + subTasks + "]}";
    }

    private static DynamicObject onlyTask() {
        List<DynamicObject> tasks = MemoryStore.get().query("faf_taskmanagement", null);
        assertEquals(1, tasks.size());
        return tasks.get(0);
    }

    @Test
    void registeredTaskFollowsItsSubTasksToTheEnd() {
        TaskManagementResult registered = process(TaskOptTypeEnum.REGISTER, REGISTER);
        assertEquals("200", registered.getCode());
        assertEquals(1, registered.getData());
        DynamicObject task = onlyTask();
        assertEquals("RW0001", task.getString("billno"));
        assertEquals("1", task.getString("execstatus"));
        assertEquals("0%", task.getString("progress"));

        assertEquals("200", process(TaskOptTypeEnum.UPDATE, update(
                "{\"subTaskIndex\":1,\"subTaskName\":\"取数\",\"subTaskStatus\":\"1\"},"
                        + "{\"subTaskIndex\":2,\"subTaskName\":\"汇总\",\"subTaskStatus\":\"1\"}")).getCode());
        assertEquals(2, onlyTask().getDynamicObjectCollection("entryentity").size());

        TaskManagementResult started = process(TaskOptTypeEnum.UPDATE,
                update("{\"subTaskIndex\":1,\"subTaskStatus\":\"2\",\"jobId\":\"job-1\"}"));
        assertEquals("RW0001", started.getData());
        assertEquals("2", onlyTask().getString("execstatus"));

        process(TaskOptTypeEnum.UPDATE, update("{\"subTaskIndex\":1,\"subTaskStatus\":\"3\"}"));
        assertEquals("50.00%", onlyTask().getString("progress"));
        process(TaskOptTypeEnum.UPDATE, update("{\"subTaskIndex\":2,\"subTaskStatus\":\"3\"}"));
        task = onlyTask();
        assertEquals("100.00%", task.getString("progress"));
        assertEquals("3", task.getString("execstatus"));
    }

    @Test
    void registeringAgainWhileTheTaskWaitsIsRefusedWithTheOrgAndPeriod() {
        process(TaskOptTypeEnum.REGISTER, REGISTER);
        TaskManagementResult again = process(TaskOptTypeEnum.REGISTER, REGISTER);
        assertEquals("401", again.getCode());
        assertTrue(again.getErrorMessage().contains("华东公司"), again.getErrorMessage());
        assertTrue(again.getErrorMessage().contains("2024年1期"), again.getErrorMessage());
        onlyTask();
    }

    @Test
    void updatesWithoutTaskMustNameRequestOrgAndPeriod() {
        process(TaskOptTypeEnum.REGISTER, REGISTER);
        String subTask = "\"subTaskCount\":1,\"subTaskInfos\":[{\"subTaskIndex\":1,\"subTaskStatus\":\"2\"}]";

        TaskManagementResult noOrg = process(TaskOptTypeEnum.UPDATE, "{\"requestId\":88,\"periodId\":202," + subTask + "}");
        assertEquals("400", noOrg.getCode());
        assertEquals("组织ID不合法。", noOrg.getErrorMessage());

        TaskManagementResult noPeriod = process(TaskOptTypeEnum.UPDATE, "{\"requestId\":88,\"orgId\":101," + subTask + "}");
        assertEquals("400", noPeriod.getCode());
        assertEquals("期间ID不合法。", noPeriod.getErrorMessage());

        TaskManagementResult badIndex = process(TaskOptTypeEnum.UPDATE, "{\"requestId\":88,\"orgId\":101,\"periodId\":202,"
                + "\"subTaskCount\":1,\"subTaskInfos\":[{\"subTaskIndex\":2,\"subTaskStatus\":\"2\"}]}");
        assertEquals("子任务索引不合法。", badIndex.getErrorMessage());

        assertEquals("1", onlyTask().getString("execstatus"));
        assertTrue(onlyTask().getDynamicObjectCollection("entryentity").isEmpty());
    }

    @Test
    void registeringWithoutOrgPeriodPairsIsRefused() {
        TaskManagementResult result = process(TaskOptTypeEnum.REGISTER, REGISTER.replace(
                "\"orgPeriodIds\":[{\"orgId\":101,\"periodId\":202}],", ""));
        assertEquals("400", result.getCode());
        assertEquals("“组织”和“期间”须至少一个不为空。", result.getErrorMessage());
        assertTrue(MemoryStore.get().query("faf_taskmanagement", null).isEmpty());
    }
}
