// Stand-in for the Kingdee Cosmic platform's BatchImportPlugin: imports the bills read from a file into the bill form's
// entity (each saved to the store) and keeps the results of the saves.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BatchImportPlugin {

    protected ImportContext ctx;

    private final List<ApiResult> saveWebApi = new ArrayList<>();

    /** The import framework's call: runs this import, then reports it done unless the plug-in reported otherwise. */
    public void execute(ImportContext ctx) throws Throwable {
        this.ctx = ctx;
        importData();
        if (ctx.getProgress() < 100) {
            ctx.feedbackProgress(100, null, null);
        }
    }

    protected void importData() throws Throwable {
        saveWebApi.add(save(ctx.getBills(), ctx.getLogger()));
    }

    /** Saves each bill as a new row; the data is one map per bill: "success", and "id" of the saved row. */
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        List<Map<String, Object>> results = new ArrayList<>(rowdatas.size());
        for (ImportBillData bill : rowdatas) {
            Map<String, Object> result = new LinkedHashMap<>();
            try {
                DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType(getBillFormId()));
                bill.getData().forEach(row::set);
                SaveServiceHelper.save(new DynamicObject[] {row});
                result.put("success", true);
                result.put("id", row.getPkValue());
            } catch (RuntimeException e) {
                logger.log(bill.getStartIndex(), e.getMessage());
                result.put("success", false);
            }
            results.add(result);
        }
        return ApiResult.success(results);
    }

    protected List<ApiResult> getSaveWebApi() {
        return saveWebApi;
    }

    protected String getBillFormId() {
        return ctx.getBillFormId();
    }
}
