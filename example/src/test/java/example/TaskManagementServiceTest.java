package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.GenericServiceResult;

/** J12: TaskManagementService register / update status / query, through the dispatch and ServiceFactory. */
class TaskManagementServiceTest {

    static final String ROWS = """
            {"bos_org": [{"id": 100, "number": "O100", "name": "总部"}, {"id": 200, "number": "O200", "name": "华南"}],
             "bd_period": [{"id": 701, "number": "202401", "name": "2024年1期"}],
             "bos_coderule": [{"id": 9001, "number": "faf_taskmanagement", "prefix": "TM", "seriallength": 4, "currentserial": 0}],
             "faf_taskmanagement": [{"id": 5001, "requestid": 55, "billno": "TM0001", "tasktype": "1", "anamodel": 2001, "org": 100,
                                     "period": 701, "creator": 10, "progress": "0%", "execstatus": "1", "exectype": "1", "businesskey": "sync"}]}
            """;

    static Start.Outcome call(String method, JSONObject param, boolean withTask) {
        JSONObject run = JSON.parseObject("{\"context\": {\"userId\": 10, \"orgId\": 100}}");
        JSONObject rows = JSON.parseObject(ROWS);
        if (!withTask) {
            rows.remove("faf_taskmanagement");
        }
        run.put("rows", rows);
        JSONObject service = new JSONObject();
        service.put("name", "TaskManagementService");
        service.put("method", method);
        service.put("args", List.of(param.toJSONString()));
        run.put("service", service);
        return Start.run(run.toJSONString());
    }

    static JSONObject register() {
        return JSON.parseObject("""
                {"cloudId": "macc", "appId": "faf", "taskType": "1", "anaModelId": 2001, "requestId": 56, "creatorId": 10,
                 "orgPeriodIds": [{"orgId": 100, "periodId": 701}, {"orgId": 200, "periodId": 701}], "businessKey": "sync", "taskExecType": "1"}
                """);
    }

    static GenericServiceResult<?> result(Start.Outcome outcome) {
        return (GenericServiceResult<?>) outcome.result;
    }

    @Test
    void registerAddsOneNumberedTaskPerOrgAndPeriod() {
        Start.Outcome outcome = call("registerTask", register(), false);
        assertTrue(result(outcome).getSuccess());
        assertEquals(2, result(outcome).getData());
        List<DynamicObject> tasks = outcome.changed("faf_taskmanagement");
        assertEquals(List.of("TM0001", "TM0002"), tasks.stream().map(t -> t.getString("billno")).toList());
        assertEquals(List.of(100L, 200L), tasks.stream().map(t -> t.get("org")).toList());
        assertTrue(tasks.stream().allMatch(t -> "1".equals(t.get("execstatus")) && "0%".equals(t.get("progress"))
                && Long.valueOf(56).equals(t.get("requestid"))));
    }

    @Test
    void registerIsRefusedWhileATaskIsWaitingOrWithoutParametersOrNumberingRule() {
        Start.Outcome outcome = call("registerTask", register(), true);
        assertFalse(result(outcome).getSuccess());
        assertEquals("401", result(outcome).getCode());
        assertEquals("所选组织在该期间已有待执行或执行中的任务，请重新选择组织。（组织：总部；期间：2024年1期；任务类型：数据获取）", result(outcome).getMessage());
        assertFalse(outcome.changed.containsKey("faf_taskmanagement"));

        JSONObject param = register();
        param.remove("requestId");
        outcome = call("registerTask", param, false);
        assertEquals("400", result(outcome).getCode());
        assertEquals("请求id不合法。", result(outcome).getMessage());

        param = register();
        param.put("taskType", "9");
        assertEquals("not exit TaskTypeEnum by 9", result(call("registerTask", param, false)).getMessage());
    }

    @Test
    void updateTaskStatusWritesTheSubTask() {
        JSONObject param = JSON.parseObject("""
                {"cloudId": "macc", "appId": "faf", "requestId": 55, "orgId": 100, "periodId": 701, "subTaskCount": 2,
                 "subTaskInfos": [{"subTaskIndex": 1, "subTaskName": "取数", "subTaskStatus": "3"}]}
                """);
        Start.Outcome outcome = call("updateTaskStatus", param, true);
        assertTrue(result(outcome).getSuccess());
        assertEquals("TM0001", result(outcome).getData());
        DynamicObject task = outcome.changed("faf_taskmanagement").get(0);
        DynamicObject subTask = task.getDynamicObjectCollection("entryentity").get(0);
        assertEquals("取数", subTask.getString("taskname"));
        assertEquals("3", subTask.getString("subtaskstatus"));

        param.put("requestId", 77);
        outcome = call("updateTaskStatus", param, true);
        assertEquals("400", result(outcome).getCode());
        assertTrue(result(outcome).getMessage().startsWith("当前更新的任务不存在。"));
    }

    @Test
    void queryTaskFindsOpenTasksOfTheModel() {
        JSONObject param = JSON.parseObject("{\"cloudId\": \"macc\", \"appId\": \"faf\", \"modelId\": 2001, \"taskStatuses\": [\"1\", \"2\"]}");
        DynamicObject[] tasks = (DynamicObject[]) result(call("queryTask", param, true)).getData();
        assertEquals(1, tasks.length);
        assertEquals("TM0001", tasks[0].getString("billno"));

        param.put("taskStatuses", List.of("3"));
        assertEquals(0, ((DynamicObject[]) result(call("queryTask", param, true)).getData()).length);
        assertEquals("查询请求参数不能全部为空。", result(call("queryTask", new JSONObject(), true)).getMessage());
    }

    @Test
    void registerChecksEachOrgOnlyAgainstItsOwnPeriod() {
        JSONObject param = register();
        param.put("orgPeriodIds", JSON.parseArray("[{\"orgId\": 100, \"periodId\": 702}, {\"orgId\": 200, \"periodId\": 701}]"));
        Start.Outcome outcome = call("registerTask", param, true);
        assertTrue(result(outcome).getSuccess(), result(outcome).getMessage());
        assertEquals(2, result(outcome).getData());
    }
}
