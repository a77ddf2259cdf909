package kd.macc.faf.qing;

import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * 模型数据查询报表（faf_modelqueryrpt）：由轻分析报表联查打开，按模型及维度过滤条件查询模型汇总数据。
 */
public class FAFModelQueryRptPlugin extends AbstractReportFormPlugin {

    public static final String FORMID = "faf_modelqueryrpt";

    /** 打开模型数据查询报表：模型主键与过滤条件随打开参数传入 */
    public static void openBy(IFormView view, Object modelId, QFilter qFilter) {
        ReportShowParameter parameter = new ReportShowParameter();
        parameter.setFormId(FORMID);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setLinkQuery(true);
        parameter.setCustomParam("modelId", modelId);
        parameter.setCustomParam("qfilter", qFilter.toString());
        view.showForm(parameter);
    }
}
