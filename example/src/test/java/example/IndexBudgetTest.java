package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.EventObject;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.form.field.BasedataEdit;
import kd.macc.faf.budget.BudgetFormPlugin;

/**
 * J45: index budgets (faf_indexbudget, BudgetFormPlugin): download the Excel template of the agent index's detail
 * dimensions, upload a filled one with a bad (repeated) row, and see the result (faf_budgetuploadresult,
 * BudgetUploadResultFormPlugin). The form's toolbar and upload are the host's part, done here.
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
    void theTemplateListsTheDetailDimensionsAndAnUploadWithARepeatedRowIsPartlyTakenIn() throws IOException {
        JSONObject run = FormRuns.sample("j45-index-budget.json");
        JSONObject form = (JSONObject) run.remove("form");
        ServiceRun.metadata(run);
        Start.run(run.toJSONString());

        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("faf_indexbudget");
        DynamicObject data = Start.toDynamicObject("faf_indexbudget", form.getJSONObject("data"));
        FormView view = new FormView(parameter, new FormDataModel(EntityMetadataCache.getDataEntityType("faf_indexbudget"), data));
        Toolbar toolbar = new Toolbar();
        toolbar.setKey("tbmain");
        view.addControl(toolbar);
        BasedataEdit org = new BasedataEdit();
        org.setKey("orgfield");
        org.setBaseEntityId("bos_org");
        view.addControl(org);
        BudgetFormPlugin plugin = new BudgetFormPlugin();
        view.addPlugin(plugin);
        EventObject e = new EventObject(view);
        plugin.registerListener(e);
        plugin.afterCreateNewData(e);
        plugin.afterBindData(e);
        // the host opens the detail-dimension sub page in its container
        FormShowParameter child = view.getShownForms().get(0);
        assertEquals("faf_indexbudgetchild", child.getFormId());
        new FormView(child, new FormDataModel(EntityMetadataCache.getDataEntityType("faf_indexbudgetchild"),
                new DynamicObject(EntityMetadataCache.getDataEntityType("faf_indexbudgetchild"))));

        view.setOperationType("downloadtemp", "donothing");
        view.invokeOperation("downloadtemp");
        String download = view.getRequests().stream().filter(r -> r.startsWith("download ")).findFirst().orElse(null);
        assertNotNull(download, view.getRequests().toString());
        byte[] filled;
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache()
                .getInputStream(download.substring("download ".length()));
             XSSFWorkbook workbook = new XSSFWorkbook(in)) {
            Sheet sheet = workbook.getSheetAt(0);
            assertEquals("明细维度:B001", sheet.getRow(0).getCell(0).getStringCellValue());
            assertEquals("product", sheet.getRow(1).getCell(0).getStringCellValue());
            assertEquals("btarget", sheet.getRow(1).getCell(1).getStringCellValue());
            JSONArray rows = form.getJSONObject("upload").getJSONArray("rows");
            for (int i = 0; i < rows.size(); i++) {
                Row row = sheet.createRow(3 + i);
                JSONArray values = rows.getJSONArray(i);
                for (int c = 0; c < values.size(); c++) {
                    row.createCell(c).setCellValue(values.getString(c));
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            workbook.write(out);
            filled = out.toByteArray();
        }
        String file = form.getJSONObject("upload").getString("file");
        FileServiceFactory.getAttachmentFileService().upload(file, filled);
        toolbar.upload(new Object[] {file});

        FormShowParameter result = view.getShownForms().get(view.getShownForms().size() - 1);
        assertEquals("faf_budgetuploadresult", result.getFormId(), view.getRequests().toString());
        JSONObject resultForm = JSON.parseObject("{\"kind\": \"form\", \"formId\": \"faf_budgetuploadresult\","
                + " \"plugins\": [\"kd.macc.faf.budget.BudgetUploadResultFormPlugin\"],"
                + " \"controls\": {\"result_text\": \"Label\", \"detail\": \"Button\"}, \"actions\": [{\"click\": \"detail\"}]}");
        resultForm.put("customParams", new JSONObject(result.getCustomParams()));
        Start.Outcome shown = new Start.Outcome();
        FormRun.run(resultForm, shown);
        Label text = FormRuns.view(shown).getControl("result_text");
        assertEquals("文件上传部分成功：成功2条，失败1条。", text.getText(), shown.printed.toString());
        assertTrue(shown.printed.toString().contains("showForm faf_budgetuploaderrdetail"), shown.printed.toString());
    }
}
