package example;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

/** J22: the summary query's result analysed in Qing (faf_dataquery_qing with FAFDataQueryQingDataProvider). */
class SummaryQingTest {

    @Test
    void theProviderRerunsTheQueryAndServesItsColumnsAndRows() throws IOException {
        String printed = ReportRuns.run(ReportRuns.sample("j22-summary-qing.json")).printed.toString();
        String qing = printed.substring(printed.indexOf("> open qing"));
        assertTrue(qing.contains("qing columns [field_review_detail(联查), id(id), collectstatus(collectstatus), org.name(组织.名称),"
                + " bizdate(业务日期), account.name(科目.名称), amount(金额)]"));
        assertTrue(qing.contains("qing row [明细, 61, 1, 100, 总部, 2024-01-10, 6001, 主营业务收入, 100]"));
        assertTrue(qing.contains("qing row [明细, 62, 1, 100, 总部, 2024-02-20, 6001, 主营业务收入, 30]"));
        assertFalse(qing.contains("qing row [明细, 63"));
    }
}
