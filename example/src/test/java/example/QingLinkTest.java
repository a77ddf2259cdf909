package example;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

/** J27: a Qing custom hyperlink (QingRptFafLinkQuery) opens the summary query of a model filtered by a dimension value. */
class QingLinkTest {

    @Test
    void theLinkOpensTheSummaryQueryOfTheModelFilteredByTheClickedValue() throws IOException {
        String printed = ReportRuns.run(ReportRuns.sample("j27-qing-link.json")).printed.toString();
        String linked = printed.substring(printed.indexOf("> open shown faf_data_query"));
        assertTrue(linked.contains("id=63"));
        assertFalse(linked.contains("id=61"));
    }
}
