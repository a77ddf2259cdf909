package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;


import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;

/** J39: an agent index (faf_agentindex, AgentIndexFormPlugin) built on a FAS index. */
class AgentIndexTest {

    @AfterAll
    static void forgetMetadata() {
        EntityMetadataCache.clear();
    }

    @Test
    void choosingTheFasIndexFillsNumberNameDimensionsAndDerivedIndexes() throws IOException {
        IDataModel model = FormRuns.view(FormRuns.run(FormRuns.sample("j39-agent-index.json"))).getModel();
        assertEquals("REV", model.getValue("number"));
        assertEquals("营业收入", model.getValue("name").toString());
        assertEquals(List.of(801L, 802L), model.getEntryEntity("dimentry").stream()
                .map(r -> r.getDynamicObject("dimension").getPkValue()).collect(Collectors.toList()));
        assertEquals(List.of("0", "1"), model.getEntryEntity("dimentry").stream()
                .map(r -> r.getString("dimnesstype")).collect(Collectors.toList()));
        List<String> derived = model.getEntryEntity("entryentity").stream()
                .map(r -> r.getString("deriveindexname")).collect(Collectors.toList());
        assertTrue(derived.containsAll(List.of("营业收入预算目标值", "营业收入同比增幅", "营业收入环比增幅", "营业收入行业排名")), derived.toString());
        assertTrue(model.getEntryEntity("entryentity").stream().allMatch(r -> r.getString("deriveindex").startsWith("REV")));
    }
}
