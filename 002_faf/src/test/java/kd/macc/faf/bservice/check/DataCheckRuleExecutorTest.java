package kd.macc.faf.bservice.check;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.orm.MemoryStore;

/** A data-check batch: each checked rule condition is run over the model rows of each org and period, one report each. */
class DataCheckRuleExecutorTest {

    private static final long MODEL = 100L;
    private static final long ORG_OK = 10L;
    private static final long ORG_BAD = 11L;
    private static final long PERIOD = 20L;
    private static final String TABLE = "pa_dyn001";

    @BeforeEach
    void setUp() {
        MemoryStore.get().clear();
        EntityMetadataCache.clear();
        save("bos_org", "id", ORG_OK, "number", "O1", "name", "Org 1");
        save("bos_org", "id", ORG_BAD, "number", "O2", "name", "Org 2");
        save("bd_period", "id", PERIOD, "number", "202401", "name", "2024-01");
        save("pa_dimension", "id", 1L, "number", "org", "name", "Org");
        save("pa_dimension", "id", 2L, "number", "period", "name", "Period");
        save("pa_measure", "id", 3L, "number", "amount", "name", "Amount", "measuretype", "1");

        DynamicObject model = MemoryStore.newRow("pa_analysismodel");
        model.set("id", MODEL);
        model.set("number", "M1");
        model.set("name", "Model 1");
        model.set("enable", "1");
        model.set("version", "1");
        model.set("databasetype", "faf");
        model.set("tablenumber", "dyn001");
        model.set("tablename", "Model 1 data");
        DynamicObjectCollection dims = model.getDynamicObjectCollection("dimension_entry");
        DynamicObject orgDim = dims.addNew();
        orgDim.set("dimension", 1L);
        orgDim.set("necessity_dim", "0");
        DynamicObject periodDim = dims.addNew();
        periodDim.set("dimension", 2L);
        periodDim.set("necessity_dim", "1");
        model.getDynamicObjectCollection("measure_entry").addNew().set("measure", 3L);
        MemoryStore.get().save("pa_analysismodel", model);

        // the model's summary and detail tables exist, with their system field dimhash
        save("bos_entityobject", "id", "meta1", "number", TABLE);
        save("bos_entityobject", "id", "meta2", "number", TABLE + "_d");
        MemoryStore.newRow(TABLE + "_d").set("dimhash", "");
        modelRow(ORG_OK, 50);
        modelRow(ORG_OK, 80);
        modelRow(ORG_BAD, 70);
        modelRow(ORG_BAD, 150);
    }

    private static DynamicObject save(String entity, Object... fieldValues) {
        DynamicObject row = MemoryStore.newRow(entity);
        for (int i = 0; i < fieldValues.length; i += 2) {
            row.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        MemoryStore.get().save(entity, row);
        return row;
    }

    private static void modelRow(long org, int amount) {
        save(TABLE, "dimhash", "h" + org, "org", org, "period", PERIOD, "amount", new BigDecimal(amount));
    }

    /** A rule on the model whose first condition flags rows over 100 as errors; its second condition is off. */
    private static long rule(String number, String runMode, String enable) {
        DynamicObject rule = MemoryStore.newRow("faf_datacheckrule");
        rule.set("number", number);
        rule.set("name", number);
        rule.set("model", MODEL);
        rule.set("runMode", runMode);
        rule.set("enable", enable);
        DynamicObjectCollection conditions = rule.getDynamicObjectCollection("entryentity");
        DynamicObject over100 = conditions.addNew();
        over100.set("id", 501L);
        over100.set("seq", 1);
        over100.set("checked", true);
        over100.set("checkconditiondesc", "amount > 100");
        over100.set("checkcondition_tag",
                "{\"filterRow\":[{\"fieldName\":\"amount\",\"compareType\":\"62\",\"value\":[{\"value\":100}]}]}");
        over100.set("promptmode", DataCheckResultEnum.ERRO.getCode());
        over100.set("tipstext", "amount too big");
        DynamicObject off = conditions.addNew();
        off.set("id", 502L);
        off.set("seq", 2);
        off.set("checked", false);
        off.set("checkcondition_tag", "{\"filterRow\":[]}");
        off.set("promptmode", DataCheckResultEnum.TIP.getCode());
        MemoryStore.get().save("faf_datacheckrule", rule);
        return (Long) rule.getPkValue();
    }

    private static DataCheckRuleExecParams params(Long... rules) {
        DataCheckRuleExecParams params = new DataCheckRuleExecParams();
        params.setModelPkvalue(MODEL);
        params.setOrgList(Arrays.asList(ORG_OK, ORG_BAD));
        params.setPeriodList(Collections.singletonList(PERIOD));
        params.setDataCheckRuleList(Arrays.asList(rules));
        params.getFilterRunMode().add(DataCheckRunModeEnum.BYHAND.getCode());
        return params;
    }

    private static List<DynamicObject> reports() {
        return MemoryStore.get().rows(DataCheckConstants.ENTITY_REPORT).values().stream()
                .sorted(Comparator.comparingLong(r -> r.getLong("checkorg_id")))
                .collect(Collectors.toList());
    }

    @Test
    void aBatchWritesOneReportPerOrgWithThePassedAndTheFailedCondition() {
        long rule = rule("R1", DataCheckRunModeEnum.BYHAND.getCode(), "1");
        rule("R2", DataCheckRunModeEnum.AUTO_END_SYNC_DATA.getCode(), "1"); // not run by hand
        DataCheckRuleExecParams params = params();
        params.setBatchNo("B001");

        ErrorCode result = DataCheckRuleExecutor.create(params).execute();

        assertEquals("success", result.getCode());
        assertEquals("B001", result.getMessage());
        List<DynamicObject> reports = reports();
        assertEquals(2, reports.size());
        DynamicObject passed = reports.get(0);
        DynamicObject failed = reports.get(1);
        assertEquals(ORG_OK, passed.getLong("checkorg_id"));
        assertEquals(rule, failed.getLong("checkrule_id"));
        assertEquals("B001", failed.getString("batchno"));
        assertEquals(DataCheckRunModeEnum.BYHAND.getCode(), failed.getString("runmode"));

        assertEquals(DataCheckResultEnum.PASS.getCode(), passed.getString("checkresult"));
        assertEquals(DataCheckResultEnum.ERRO.getCode(), failed.getString("checkresult"));
        long passCount = reports.stream()
                .filter(r -> DataCheckResultEnum.PASS.getCode().equals(r.getString("checkresult"))).count();
        assertEquals(1, passCount);

        DynamicObjectCollection failedConditions = failed.getDynamicObjectCollection("entryentity");
        assertEquals(1, failedConditions.size()); // the unchecked condition gets no row
        assertEquals(501L, failedConditions.get(0).getLong("checkconditionid"));
        assertEquals("3", failedConditions.get(0).getString("conditioncheckresult"));
        assertEquals("amount too big", failedConditions.get(0).getString("tipstext"));
        assertEquals("", passed.getDynamicObjectCollection("entryentity").get(0).getString("tipstext"));

        DynamicObject execInfo = failed.getDynamicObjectCollection("execentryentity").get(0);
        assertEquals("1", execInfo.getString("execstatus"));
        assertTrue(execInfo.getString("loginfo_tag").contains("“第2行校验条件”未启用"));
    }

    @Test
    void namedRulesMustBeEnabledAndNotRunAfterReplenishedData() {
        long disabled = rule("R3", DataCheckRunModeEnum.BYHAND.getCode(), "0");
        long replenish = rule("R4", DataCheckRunModeEnum.AUTO_BY_REPLENISH_DATA.getCode(), "1");

        assertEquals("fail", DataCheckRuleExecutor.create(params(disabled)).execute().getCode());
        assertEquals("fail", DataCheckRuleExecutor.create(params(replenish)).execute().getCode());
        assertTrue(reports().isEmpty());

        long byHand = rule("R5", DataCheckRunModeEnum.BYHAND.getCode(), "1");
        assertEquals("success", DataCheckRuleExecutor.create(params(byHand)).execute().getCode());
        assertEquals(2, reports().size());
    }
}
