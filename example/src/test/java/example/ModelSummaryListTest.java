package example;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

/**
 * J25: a model's generated summary list (DynamicModelList) shows the rows of the orgs the user may query, "link
 * query details" on a row opens its details, and a measure's link traces its value.
 */
class ModelSummaryListTest {

    @Test
    void onlyRowsOfOrgsTheUserMayQueryAreListedAndARowLinksToItsDetails() throws IOException {
        String printed = ReportRuns.run(ReportRuns.sample("j25-model-summary-list.json")).printed.toString();
        assertTrue(printed.contains("id=61"));
        assertTrue(printed.contains("id=65"));
        assertFalse(printed.contains("id=64"));
        assertFalse(printed.contains("showErrorNotification"));
        assertTrue(printed.contains("showForm faf_data_query_d (MainNewTabPage) {analysis_model=2101, summaryid=61,"));
        assertTrue(printed.contains("showForm pa_data_review (MainNewTabPage) {modelId=2101, summaryId=61, measureNumber=amount,"),
                printed);
    }
}
