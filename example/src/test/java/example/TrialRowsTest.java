package example;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

/** J26: the trial-run result list (FAFGenerateTryListPlugin) over a model's rows, with the chosen row first. */
class TrialRowsTest {

    @Test
    void theChosenRowComesFirst() throws IOException {
        String printed = FormRuns.run(FormRuns.sample("j26-trial-rows.json")).printed.toString();
        int chosen = printed.indexOf("id=1900000000000000073");
        assertTrue(chosen >= 0);
        assertTrue(chosen < printed.indexOf("id=1900000000000000071"));
        assertTrue(printed.indexOf("id=1900000000000000071") < printed.indexOf("id=1900000000000000072"));
    }

    @Test
    void aRowCapShowsNoMoreRows() throws IOException {
        String printed = FormRuns.run(FormRuns.sample("j26-trial-rows-cap.json")).printed.toString();
        assertTrue(printed.contains("id=1900000000000000072") && !printed.contains("id=1900000000000000073"), printed);
    }
}
