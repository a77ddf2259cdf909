package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;

/**
 * J9: the column-to-row dialog (SyncdataschemaCol2RowPlugin), opened by the fetch scheme (FAFSyncDataSchemaEdit) for
 * its measure row, refuses an empty mapping and a source measure given twice, then hands its rows back to that row.
 */
class Col2RowDialogTest {

    @Test
    void theDialogRefusesADuplicateMeasureThenReturnsItsRowsToTheScheme() throws IOException {
        Start.Outcome outcome = FormRuns.run(FormRuns.sample("j9-col2row.json"));
        String printed = outcome.printed.toString();
        assertTrue(printed.contains("showTipNotification 请填写“映射值设置”。"), printed);
        assertTrue(printed.contains("showTipNotification 映射值设置第1行与第2行“数据源度量”重复，请修改后重试。"), printed);
        DynamicObject measure = FormRuns.view(outcome).getModel().getEntryEntity("measuremapentry").get(0);
        assertEquals("已配置", measure.getString("col2rowtxt"));
        JSONObject mapping = JSON.parseObject(measure.getString("condition_tag"));
        assertEquals(912L, mapping.getLongValue("dimension"));
        assertEquals(List.of("measurefield", "channel"), mapping.getJSONArray("fieldNames"));
        assertEquals("[[\"amount\",\"线上\"],[\"qty\",\"线下\"]]", mapping.getJSONArray("entryentity").toJSONString());
    }
}
