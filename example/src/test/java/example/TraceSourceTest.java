package example;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

/**
 * J24: from an allocated detail row of the summary query's drill, the rows it was allocated from (faf_reviewsource with
 * FAFReviewSourceFormPlugin and FAFReviewSourceListPlugin).
 */
class TraceSourceTest {

    @Test
    void anAllocatedRowShowsThePreExecutionRowsOfItsExecution() throws IOException {
        String printed = ReportRuns.run(ReportRuns.sample("j24-trace-source.json")).printed.toString();
        String trace = printed.substring(printed.indexOf("report faf_reviewsource"));
        assertTrue(trace.contains("id=75"));
        assertFalse(trace.contains("id=76"));
    }
}
