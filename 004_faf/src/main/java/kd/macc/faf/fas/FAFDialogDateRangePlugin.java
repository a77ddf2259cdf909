package kd.macc.faf.fas;

import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.macc.faf.fas.dto.FAFDateRange;

/**
 * 日期维度的区间选择框（faf_daterange）：按已选区间（FAFDateRange 文本）预填开始、结束日期，确定时返回 FAFDateRange。
 */
public class FAFDialogDateRangePlugin extends AbstractFormPlugin {

    public static final String FORM_ID = "faf_daterange";
    private static final String P_RANGE = "daterange";

    public static void openBy(AbstractFormPlugin plugin, String range, String actionId) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setFormId(FORM_ID);
        fsp.setCustomParam(P_RANGE, range);
        fsp.setCloseCallBack(new CloseCallBack(plugin, actionId));
        plugin.getView().showForm(fsp);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String range = (String) this.getView().getFormShowParameter().getCustomParam(P_RANGE);
        if (StringUtils.isNotEmpty(range)) {
            FAFDateRange dateRange = new FAFDateRange(range);
            this.getModel().setValue("startdate", dateRange.getStartDate());
            this.getModel().setValue("enddate", dateRange.getEndDate());
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (!"btnok".equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        Date startDate = (Date) this.getModel().getValue("startdate");
        Date endDate = (Date) this.getModel().getValue("enddate");
        if (startDate == null || endDate == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择开始日期和结束日期。", "FAFDialogDateRangePlugin_0", "macc-faf-formplugin"));
            return;
        }
        if (startDate.after(endDate)) {
            this.getView().showTipNotification(ResManager.loadKDString("开始日期不能晚于结束日期。", "FAFDialogDateRangePlugin_1", "macc-faf-formplugin"));
            return;
        }
        this.getView().returnDataToParent(new FAFDateRange(startDate, endDate));
        this.getView().close();
    }
}
