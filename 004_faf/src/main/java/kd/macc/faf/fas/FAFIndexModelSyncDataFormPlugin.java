/*
 * Drives a page that synchronises index model data for the chosen organisations and periods and
 * shows the progress. The period input that is shown depends on the model's period type: BD_PERIOD
 * uses "period", PA_PERIOD uses "period2" and DATE uses the date range. After a successful
 * "execute" operation, the page builds executor params keyed by the page id and starts the
 * progress bar if the executor returns "success". onProgress then polls ExecuteCache under that
 * same page id. The viewstatus field tracks the page state: "1" is set by the back button, "2"
 * while running, "3" on failure and "4" on completion. Entering or leaving "2" swaps the image.
 */
package kd.macc.faf.fas;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.ErrorCode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.report.ReportShowParameter;
import kd.macc.faf.bservice.ExcuteCacheInfo;
import kd.macc.faf.bservice.ExecuteCache;
import kd.macc.faf.bservice.index.IndexModelSyncDataExecParams;
import kd.macc.faf.bservice.index.exec.IndexModelSyncDataExecutor;
import kd.macc.faf.designer.model.IndexModelBusinessDynamic;
import kd.macc.faf.dto.ChangeDataDTO;
import kd.macc.faf.fas.enums.IndexModelPeriodType;

public class FAFIndexModelSyncDataFormPlugin extends AbstractFormPlugin implements ProgresssListener, BeforeF7SelectListener {

    private final static Log logger = LogFactory.getLog(FAFIndexModelSyncDataFormPlugin.class);
    private final static String VIEWSTATUS = "viewstatus";
    private final static String F_SYSTEM = "system";
    private final static String F_MODEL = "indexmodel";

    /**
     * Opens the faf_indexmodelsyncdata form in a new main tab.
     */
    public static FormShowParameter createShowParameter() {
        FormShowParameter fsp = new FormShowParameter();
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        fsp.setFormId("faf_indexmodelsyncdata");
        return fsp;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The org and period F7 fields both get the before-select listener, but only the period
        // field is filtered in beforeF7Select.
        this.addClickListeners("btnbackexec", "btnviewdata");
        ProgressBar progressBar = (ProgressBar) this.getControl("progressbarap");
        progressBar.addProgressListener(this);

        BasedataEdit orgF7 = this.getControl("org");
        orgF7.addBeforeF7SelectListener(this);

        BasedataEdit periodF7 = this.getControl("period");
        periodF7.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String propertyName = event.getProperty().getName();
        Object modelVal = this.getModel().getValue(F_MODEL);
        if (propertyName.equals("period")) {
            // Period selection is cancelled with a tip until an index model is chosen, because the
            // filter depends on that model.
            if (!(modelVal instanceof DynamicObject)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择“分析模型”。", "FAFIndexModelSyncDataFormPlugin_0", "macc-faf-formplugin", new Object[0]));
                event.setCancel(true);
                return;
            }

            IndexModelBusinessDynamic dynamic = IndexModelBusinessDynamic.create(((DynamicObject) modelVal).getPkValue());
            // Limits the period candidates with the filter that the model derives from its period
            // type.
            event.addCustomQFilter(dynamic.getPeriodTypeFilter());
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A new page starts with only "period" visible among the three period inputs.
        this.getView().setVisible(Boolean.FALSE, "period2", "daterange");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs arg) {
        super.afterDoOperation(arg);
        FormOperate operate = (FormOperate) arg.getSource();
        String operateKey = operate.getOperateKey();
        // execute runs only when the operation result is null or successful.
        if ("execute".equals(operateKey) && (arg.getOperationResult() == null || arg.getOperationResult().isSuccess())) {
            this.execute();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        ChangeDataDTO changeDataDTO = new ChangeDataDTO(e);
        switch (key) {
            case VIEWSTATUS:
                this.resetImageap(changeDataDTO);
                break;
            case F_SYSTEM:
                // Any change of system clears the index model.
                this.getModel().setValue(F_MODEL, null);
                break;
            case F_MODEL:
                // Every period input is cleared whenever the model changes, so values from the
                // previous model are never carried over.
                this.getModel().setValue("period", null);
                this.getModel().setValue("period2", null);
                this.getModel().setValue("startdate", null);
                this.getModel().setValue("enddate", null);
                // With no model, the default "period" input is shown again. Otherwise all three
                // are hidden, and changeIndexModel shows the one that matches the model.
                if (changeDataDTO.getNewValue() == null) {
                    this.getView().setVisible(Boolean.FALSE, "period2", "daterange");
                    this.getView().setVisible(Boolean.TRUE, "period");
                } else {
                    this.getView().setVisible(Boolean.FALSE, "period", "period2", "daterange");
                    this.changeIndexModel();
                }
                break;
            default:
                break;
        }
    }

    private void changeIndexModel() {
        Object indexmodel = this.getModel().getValue(F_MODEL);
        if (indexmodel instanceof DynamicObject) {
            IndexModelBusinessDynamic dynamic = IndexModelBusinessDynamic.create(((DynamicObject) indexmodel).getPkValue());
            IndexModelPeriodType periodType = dynamic.getPeriodField().getPeriodType();
            // A period type outside these three leaves all period inputs hidden.
            if (IndexModelPeriodType.BD_PERIOD.eq(periodType)) {
                this.getView().setVisible(Boolean.TRUE, "period");
            } else if (IndexModelPeriodType.PA_PERIOD.eq(periodType)) {
                this.getView().setVisible(Boolean.TRUE, "period2");
            } else if (IndexModelPeriodType.DATE.eq(periodType)) {
                this.getView().setVisible(Boolean.TRUE, "daterange");
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case "btnbackexec":
                this.getModel().setValue(VIEWSTATUS, "1");
                break;
            case "btnviewdata":
                this.viewdata();
                break;
            default:
                break;
        }
    }

    private void execute() {
        Object indexmodel = this.getModel().getValue(F_MODEL);
        IndexModelSyncDataExecParams params = new IndexModelSyncDataExecParams();
        // The page id is the request id, and onProgress uses the same id to read ExecuteCache.
        params.setRequestId(this.getPageCache().getPageId());
        params.setPkvalue(((DynamicObject) indexmodel).getPkValue());
        params.setOrgList(this.getMultiFieldValue("org"));

        IndexModelBusinessDynamic dynamic = IndexModelBusinessDynamic.create(params.getPkvalue());
        IndexModelPeriodType periodType = dynamic.getPeriodField().getPeriodType();
        params.setPeriodType(periodType);
        // The periods are read only from the field that matches the model's period type. DATE uses
        // the start and end dates instead of a list.
        if (IndexModelPeriodType.BD_PERIOD.eq(periodType)) {
            params.setPeriodList(this.getMultiFieldValue("period"));
        } else if (IndexModelPeriodType.PA_PERIOD.eq(periodType)) {
            params.setPeriodList(this.getMultiFieldValue("period2"));
        } else if (IndexModelPeriodType.DATE.eq(periodType)) {
            params.setStartDate((Date) this.getModel().getValue("startdate"));
            params.setEndDate((Date) this.getModel().getValue("enddate"));
        }

        IndexModelSyncDataExecutor executor = IndexModelSyncDataExecutor.create(params);
        ErrorCode exec = executor.syncExecute();
        // Only the code "success" starts the progress display. Any other code shows the executor's
        // message as a tip.
        if ("success".equals(exec.getCode())) {
            this.start();
            return;
        }
        this.getView().showTipNotification(exec.getMessage());
    }


    private void start() {
        // Setting status "2" switches the image through resetImageap. The execution info and the
        // bar are then reset before polling starts.
        this.getModel().setValue(VIEWSTATUS, "2");
        this.getModel().setValue("executioninfo", "");
        ProgressBar progressBar = (ProgressBar) this.getControl("progressbarap");
        progressBar.setPercent(0);
        progressBar.start();
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        ProgressBar progressBar = (ProgressBar) this.getControl("progressbarap");
        // Each tick reads the cache entry stored under this page's id.
        ExcuteCacheInfo cache = ExecuteCache.getCache(this.getPageCache().getPageId());
        this.getModel().setValue("executioninfo", cache.getRollMessage());
        // The tip is shown on every tick while the cache holds a non-empty tip message.
        if (StringUtils.isNotEmpty(cache.getTipMessage())) {
            this.getView().showTipNotification(cache.getTipMessage());
        }
        // An error message takes precedence over completion. A failure sets status "3" and stops
        // the bar. A completed run sets status "4", uses a default text when the message is blank,
        // and stops the bar.
        if (StringUtils.isNotEmpty(cache.getErroMessage())) {//失败
            this.getModel().setValue("executioninfo", cache.getErroMessage());
            this.getModel().setValue(VIEWSTATUS, "3");
            progressBar.stop();
        } else if (cache.isComplete()) {// 成功
            String message = cache.getMessage();
            if (StringUtils.isBlank(message)) {
                message = ResManager.loadKDString("执行完成。", "FAFIndexModelSyncDataFormPlugin_1", "macc-faf-formplugin", new Object[0]);
            }
            this.getModel().setValue("executioninfo", message);
            this.getModel().setValue(VIEWSTATUS, "4");
            progressBar.stop();
        }
        // The progress shown is always taken from the cache, including on the tick that stops the
        // bar.
        progressEvent.setProgress(cache.getProgress());
    }

    private void resetImageap(ChangeDataDTO changeDataDTO) {
        // Leaving status "2" restores the static image, and entering "2" shows the animated one.
        // Changes between other states leave the image as it is.
        if (!"2".equals(changeDataDTO.getNewValue()) && "2".equals(changeDataDTO.getOldValue())) {
            Map<String, Object> data = new HashMap<>();
            data.put("imageKey", "/images/pc/other/zncw_cwgx_200_200.png");
            this.getView().updateControlMetadata("imageap", data);
        }

        if ("2".equals(changeDataDTO.getNewValue()) && !"2".equals(changeDataDTO.getOldValue())) {
            Map<String, Object> data = new HashMap<>();
            data.put("imageKey", "/icons/pc/other/zncw_sjtb_214_214.gif");
            this.getView().updateControlMetadata("imageap", data);
        }
    }

    private List<Long> getMultiFieldValue(String propName) {
        // Maps a multi-select base data field to its ids, read from each row's fbasedataid_id. For
        // example, two selected orgs give a list of their two ids.
        DynamicObjectCollection collection = (DynamicObjectCollection) this.getModel().getValue(propName);
        return collection.stream().map((dynamicObject) -> {
            return dynamicObject.getLong("fbasedataid_id");
        }).collect(Collectors.toList());
    }

    private void viewdata() {
        ReportShowParameter rsp = new ReportShowParameter();
        rsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        rsp.setFormId("faf_indexmodelrpt");

        ReportQueryParam param = new ReportQueryParam();
        // The report receives every filter input, including the period fields that are hidden for
        // the current model's period type.
        param.getFilter().addFilterItem("system", this.getModel().getValue("system"));
        param.getFilter().addFilterItem("indexmodel", this.getModel().getValue("indexmodel"));
        param.getFilter().addFilterItem("period", this.getModel().getValue("period"));
        param.getFilter().addFilterItem("period2", this.getModel().getValue("period2"));
        param.getFilter().addFilterItem("startdate", this.getModel().getValue("startdate"));
        param.getFilter().addFilterItem("enddate", this.getModel().getValue("enddate"));
        param.getFilter().addFilterItem("org", this.getModel().getValue("org"));
        rsp.setQueryParam(param);
        this.getView().showForm(rsp);
    }
}
