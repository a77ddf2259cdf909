package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

/** J18: the model picker of the data-check rule (faf_datacheckrule) with SystemAndModelEditFormPlugin. */
class DataCheckRuleModelPickerTest {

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
