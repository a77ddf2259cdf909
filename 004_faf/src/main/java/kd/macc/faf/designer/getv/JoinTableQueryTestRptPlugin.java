/*
 * Opens the join test-result report as a modal form and hands it the join definition. openBy
 * serializes the DTO to JSON under the key JoinTableDTO, which is the key
 * JoinTableQueryTestRptListPlugin.query reads. beforeQuery then copies the custom parameters from
 * the show parameter into each query parameter.
 */
package kd.macc.faf.designer.getv;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.macc.faf.bservice.getv.join.JoinTableDTO;
import kd.macc.faf.bservice.helper.ViewHelper;

/**
 * 关系连接取数的数据查询报表
 */
public class JoinTableQueryTestRptPlugin extends AbstractReportFormPlugin {

    private static final String FORMID = "faf_jointabletryresult";

    public static void openBy(AbstractFormPlugin plugin, JoinTableDTO dto) {

        try {
            ReportShowParameter fsp = new ReportShowParameter();
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            ReportQueryParam param = new ReportQueryParam();
            param.getCustomParam().put("JoinTableDTO", SerializationUtils.toJsonString(dto));
            fsp.setQueryParam(param);
            fsp.setFormId(FORMID);

            plugin.getView()
                    .showForm(fsp);
        } catch (Exception ex) {

            // Any failure while building or showing the form is reported to the calling view as a
            // tip instead of being thrown.
            ViewHelper.showTip(plugin.getView(), ex);
        }
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);

        ReportShowParameter rsp = (ReportShowParameter)this.getView().getFormShowParameter();
        ReportQueryParam reportQueryParam = rsp.getReportQueryParam();

        // With no report query parameter on the show parameter, nothing is copied.
        if (reportQueryParam != null) {

            queryParam.getCustomParam()
                    .putAll(reportQueryParam.getCustomParam());
        }
    }
}
