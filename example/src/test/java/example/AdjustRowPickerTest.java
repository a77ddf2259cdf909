package example;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

/** J15: the F7 list of model rows for a data adjustment (F7DynListPlugin) returns at most 1,000 rows. */
class AdjustRowPickerTest {

    @Test
    void moreThanAThousandPickedRowsAreRefused() throws IOException {
        String printed = FormRuns.run(FormRuns.sample("j15-adjust-row-picker.json")).printed.toString();
        assertTrue(printed.contains("setVisible false [f7selectedlistap]"), printed);
        assertTrue(printed.contains("> click btnok\n  showTipNotification 所选数据不能超过1000行。\n  click cancelled"), printed);
    }
}
