package example;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

/**
 * J23: from a row of the summary query, its detail rows (faf_data_query_d with FAFDataQueryDetailFormPlugin and
 * FAFDataQueryDetailListPlugin), and from a detail row its source bill.
 */
class SummaryDrillTest {

    @Test
    void aSummaryRowDrillsToItsDetailRowsAndADetailRowToItsSourceBill() throws IOException {
        String printed = ReportRuns.run(ReportRuns.sample("j23-summary-drill.json")).printed.toString();
        String detail = printed.substring(printed.indexOf("report faf_data_query_d"));
        assertTrue(detail.contains("id=71"));
        assertTrue(detail.contains("id=72"));
        assertTrue(!detail.contains("id=73"));
        assertTrue(detail.contains("showForm ar_finarbill (MainNewTabPage) pk 5002"));
    }
}
