package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;


import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingMeta;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.report.ReportView;
import kd.macc.faf.fas.qing.IndexModelQingDataProvider;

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

        FormShowParameter qing = new FormShowParameter();
        qing.setFormId("faf_indexmodelrpt_qing");
        qing.setCustomParam("queryParam", SerializationUtils.serializeToBase64(view.getQueryParam()));
        FormView qingView = new FormView(qing, new FormDataModel(EntityMetadataCache.getDataEntityType("faf_indexmodelrpt_qing"),
                new DynamicObject(EntityMetadataCache.getDataEntityType("faf_indexmodelrpt_qing"))));
        IndexModelQingDataProvider provider = new IndexModelQingDataProvider();
        qingView.addPlugin(provider);
        QingMeta meta = provider.getMeta("page1");
        assertEquals(List.of("org.name", "period.number", "index_pk.name", "index_valuetype", "index_value"),
                meta.getColumns().stream().map(f -> f.getKey()).collect(Collectors.toList()));
        QingData data = provider.getData("page1", 1, 10);
        assertEquals(1, data.getRows().size());
        assertTrue(Arrays.asList(data.getRows().get(0)).contains("本期"), Arrays.toString(data.getRows().get(0)));
        assertEquals("_tag_3001", provider.getSchemaAdditionalTag("page1"));
    }

    @Test
    void aModelWithoutItsTableIsShownAsAMessage() throws IOException {
        String printed = ReportRuns.run(FormRuns.sample("j37-report-no-table.json")).printed.toString();
        assertTrue(printed.contains("> query\n  showMessage 请先填写指标模型“数据表编号”"), printed);
    }
}
