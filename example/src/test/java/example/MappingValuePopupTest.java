package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormView;

/**
 * J6: the mapping-value popup (FAFMappingRelationshipConfigSettingEdit) builds one grid column per dimension its parent
 * mapping relationship chose, shows the parent's rows, fills a cell's value down the rows below, copies a row and
 * offers in a reference column's F7 the members of the dimension's group.
 */
class MappingValuePopupTest {

    @Test
    void thePopupShowsTheParentsDimensionsAndRowsThenBatchFillsAndCopies() throws IOException {
        Start.Outcome outcome = FormRuns.run(FormRuns.sample("j6-mapping-value-popup.json"));
        FormView view = FormRuns.view(outcome);
        String columns = view.getRequests().stream()
                .filter(r -> r.startsWith("invokeControlMethod entryentity.createGridColumns")).findFirst().orElse("");
        assertEquals(4, columns.split("dataIndex=").length - 1, columns); // the row number and the three dimensions
        assertTrue(columns.contains("header=组织 (源)") && columns.contains("header=渠道 (源)")
                && columns.contains("header=利润中心 (目标)"), columns);
        // the org's F7 offers the orgs of the dimension's group only
        assertTrue(outcome.printed.toString().contains("f7 offers [100, 101]"), outcome.printed.toString());
        // the parent's three rows (the org a reference to the stored org), PC1 filled down from the first row, the
        // second row copied to a fourth, the third row's org picked in the F7
        List<String> rows = view.getModel().getEntryEntity("entryentity").stream()
                .map(r -> r.getDynamicObject("sourcedim_org").getString("name") + "/" + r.getString("sourcedim_channel")
                        + "/" + r.getString("targetdim_pcenter"))
                .collect(Collectors.toList());
        assertEquals(List.of("华东公司/线上/PC1", "华南公司/线下/PC1", "华东公司/直营/PC1", "华南公司/线下/PC1"), rows);
    }
}
