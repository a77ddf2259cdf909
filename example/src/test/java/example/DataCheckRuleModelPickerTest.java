package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import kd.bos.entity.EntityMetadataCache;

import kd.bos.dataentity.entity.DynamicObject;

/** J18: the model picker of the data-check rule (faf_datacheckrule) with SystemAndModelEditFormPlugin. */
class DataCheckRuleModelPickerTest {

    /** Entity types grow as runs use them: each run here starts from no metadata and leaves none behind. */
    @BeforeEach
    void freshMetadata() {
        EntityMetadataCache.clear();
    }

    @AfterAll
    static void forgetMetadata() {
        EntityMetadataCache.clear();
    }

    @Test
    void theModelF7OffersOnlyEnabledModelsWithATableOfTheSystemByBdPeriod() throws IOException {
        Start.Outcome outcome = FormRuns.run(FormRuns.sample("j18-check-rule-model-f7.json"));
        String printed = outcome.printed.toString();
        assertTrue(printed.contains("showTipNotification 请先选择“分析体系”。\n  f7 cancelled"));
        assertTrue(printed.contains("f7 offers [2001]"));
        assertTrue(printed.contains("2002 is not offered"));
        assertEquals(2001L, ((DynamicObject) FormRuns.view(outcome).getModel().getValue("model")).getPkValue());
    }
}
