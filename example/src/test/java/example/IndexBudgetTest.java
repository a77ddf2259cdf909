package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.entity.EntityMetadataCache;

/**
 * J45: index budgets (faf_indexbudget, BudgetFormPlugin): download the Excel template of the agent index's detail
 * dimensions, upload it filled with a repeated row, and see the result (faf_budgetuploadresult,
 * BudgetUploadResultFormPlugin).
 */
class IndexBudgetTest {

    @BeforeAll
    static void freshMetadata() {
        EntityMetadataCache.clear();
    }

    @AfterAll
    static void forgetMetadata() {
        EntityMetadataCache.clear();
    }

    @Test
    void anUploadWithARepeatedRowIsPartlyTakenIn() throws IOException {
        Start.Outcome outcome = FormRuns.run(FormRuns.sample("j45-index-budget.json"));
        String printed = outcome.printed.toString();
        assertTrue(printed.contains("download tempfile/download.do?configKey="), printed);
        assertTrue(printed.contains("invokeControlMethod result_text.setText [文件上传部分成功：成功2条，失败1条。]"), printed);
        assertTrue(printed.contains("showForm faf_budgetuploaderrdetail (Modal) {failedRows=[{\"failMessage\":\"第5行与第4行的源维度数据重复\""), printed);
        assertEquals("[{\"product\":\"P01\",\"btarget\":\"100\"},{\"product\":\"P02\",\"btarget\":\"80.5\"}]",
                FormRuns.view(outcome).getModel().getValue("dimensiondetail_tag"));
    }
}
