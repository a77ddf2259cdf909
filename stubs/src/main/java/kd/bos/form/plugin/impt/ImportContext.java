// Stand-in for the Kingdee Cosmic platform's import context: one import into a bill form, the bills read from the file,
// its logger, and the progress fed back to the user.
package kd.bos.form.plugin.impt;

import java.util.List;

import kd.bos.entity.plugin.ImportLogger;

public class ImportContext {

    private final String billFormId;
    private final List<ImportBillData> bills;
    private final ImportLogger logger = new ImportLogger();
    private int progress;
    private String message;
    private String error;

    public ImportContext(String billFormId, List<ImportBillData> bills) {
        this.billFormId = billFormId;
        this.bills = bills;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public List<ImportBillData> getBills() {
        return bills;
    }

    public ImportLogger getLogger() {
        return logger;
    }

    public void feedbackProgress(int progress, String message, String error) {
        this.progress = progress;
        this.message = message;
        this.error = error;
    }

    public int getProgress() {
        return progress;
    }

    public String getMessage() {
        return message;
    }

    public String getError() {
        return error;
    }
}
