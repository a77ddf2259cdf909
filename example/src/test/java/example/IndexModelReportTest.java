package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;


import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.report.ReportView;

/**
 * J37: an index model's data (faf_indexmodelrpt with FAFIndexModelRptListPlugin) and the same data served to Qing
 * (IndexModelQingDataProvider), on the table created in the create-table dialog (J34).
 */
class IndexModelReportTest {

    @Test
    void theReportFiltersByOrgAndPeriodAndQingGetsTheSameRows() throws IOException {
        Start.Outcome outcome = ReportRuns.run(FormRuns.sample("j37-index-model-report.json"));
        ReportView view = ReportRuns.view(outcome);
        List<DynamicObject> rows = view.getRows();
        assertEquals(1, rows.size(), outcome.printed.toString());
        assertEquals("总部", rows.get(0).getString("org.name"));
        assertEquals("202401", rows.get(0).getString("period.number"));
        assertEquals(-5, rows.get(0).getBigDecimal("index_value").intValue());
        String qing = outcome.printed.substring(outcome.printed.indexOf("> open qing"));
        assertTrue(qing.contains("qing columns [org.name(组织.name), period.number(期间.number), index_pk.name(指标.name), "
                + "index_valuetype(指标值类型), index_value(指标值)]"), qing);
        assertTrue(qing.contains("qing row [总部, 202401, 收入, 本期, -5]"), qing);
    }

    @Test
    void aModelWithoutItsTableIsShownAsAMessage() throws IOException {
        String printed = ReportRuns.run(FormRuns.sample("j37-report-no-table.json")).printed.toString();
        assertTrue(printed.contains("> query\n  showMessage 请先填写指标模型“数据表编号”"), printed);
    }
}
