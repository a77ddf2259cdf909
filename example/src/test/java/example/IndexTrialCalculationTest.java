package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import kd.bos.entity.EntityMetadataCache;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingMeta;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.macc.faf.fas.qing.FAFIndexQingDataProvider;
import kd.bos.report.ReportView;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/** J32: trial calculation of an index (pa_fasindex_testcalculate, FAFIndexTestRptPlugin and FAFIndexTestRptListPlugin). */
class IndexTrialCalculationTest {

    /** Entity types grow as runs use them: each run here starts from no metadata and leaves none behind. */
    @BeforeEach
    void freshMetadata() {
        EntityMetadataCache.clear();
    }

    @AfterAll
    static void forgetMetadata() {
        EntityMetadataCache.clear();
    }

    @BeforeEach
    void noResultCache() {
        SystemParamServiceHelper.saveAppParameter("1FAFAPP", "use_culccache", false);
    }

    @AfterEach
    void resetParameters() {
        SystemParamServiceHelper.saveAppParameter("1FAFAPP", "use_culccache", null);
    }

    @Test
    void theIndexOpenedFromItsFormSumsItsMeasureOverTheModelRows() throws IOException {
        JSONObject run = FormRuns.sample("j32-index-trial-calculation.json");
        JSONObject report = (JSONObject) run.remove("report");
        ServiceRun.metadata(run);
        Start.run(run.toJSONString());
        Start.Outcome outcome = new Start.Outcome();
        ReportRun.run(report, outcome);
        String printed = outcome.printed.toString();
        assertTrue(printed.contains("setEnable false [fasindex]"), printed);
        assertTrue(printed.contains("columns [org(组织), period(期间), _c00_(收入)]"), printed); // period 202402 only
        List<DynamicObject> rows = ((ReportView) outcome.result).getRows();
        assertEquals(1, rows.size(), printed);
        assertEquals(8, rows.get(0).getBigDecimal("_c00_").intValue());

        // the same calculation served to Qing (FAFIndexQingDataProvider), as the trial form's Qing button opens it
        FormShowParameter qing = FAFIndexQingDataProvider.buildFsp(((ReportView) outcome.result).getQueryParam(),
                1900000000000013001L);
        FormView qingView = new FormView(qing, new FormDataModel(EntityMetadataCache.getDataEntityType(qing.getFormId()),
                new DynamicObject(EntityMetadataCache.getDataEntityType(qing.getFormId()))));
        FAFIndexQingDataProvider provider = new FAFIndexQingDataProvider();
        qingView.addPlugin(provider);
        QingMeta meta = provider.getMeta("page1");
        assertEquals(List.of("org", "period", "_c00_"), meta.getColumns().stream().map(f -> f.getKey()).collect(Collectors.toList()));
        QingData data = provider.getData("page1", 1, 10);
        assertEquals(1, data.getRows().size());
        assertEquals(8, ((Number) data.getRows().get(0)[data.getDataindex().get("_c00_")]).intValue());
        assertEquals("_tag_1900000000000013001", provider.getSchemaAdditionalTag("page1"));
    }

    /** A composite index (rev - cost): its trial columns are the dimensions its two indexes share, its value their difference. */
    @Test
    void theCompositeIndexShowsTheSharedDimensionsAndItsFormulaValue() throws IOException {
        Start.Outcome outcome = ReportRuns.run(ReportRuns.sample("j32-composite-index-trial.json"));
        String printed = outcome.printed.toString();
        assertTrue(printed.contains("columns [org(组织), period(期间), _c00_(毛利)]"), printed);
        assertTrue(printed.contains("row {org=100, period=702, _c00_=5}"), printed); // 8 - 3 in period 202402
    }
}
