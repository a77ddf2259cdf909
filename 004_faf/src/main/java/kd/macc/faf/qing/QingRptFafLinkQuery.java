/*
 * Qing hyperlink handler that opens the data query report for an analysis model. initParams
 * declares four string parameters: the system number, the model number, and the key and value
 * arrays of the filter conditions. jump loads the model that matches both numbers and passes the
 * parameters to QingCustomHyperParamParser. It then opens the summary data query in a new main
 * tab, with the model, its system and the parsed filters already set.
 */
package kd.macc.faf.qing;

import com.kingdee.bos.qing.api.customtable.interfaces.CustomHyperLinkAccessor;
import com.kingdee.bos.qing.api.customtable.model.CustomHyperParam;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.bservice.helper.ViewHelper;
import kd.macc.faf.enums.DataQueryTypeEnum;

public class QingRptFafLinkQuery implements CustomHyperLinkAccessor {

    private static final Log logger = LogFactory.getLog(QingRptFafLinkQuery.class);


    /**
     * 入参值：
     */
    private static final String P_SYSTEM = "p1_system";
    private static final String P_MODEL = "p2_model";

    private static final String P_PARAMKEY = "p3_number";
    private static final String P_PARAMVALUE = "p4_value";

    @Override
    public Map<String, CustomHyperParam> initParams() {
        // The LinkedHashMap keeps the parameters in the order they are declared.
        Map<String, CustomHyperParam> map = new LinkedHashMap<String, CustomHyperParam>();
        map.put(QingRptFafLinkQuery.P_SYSTEM, builParam(QingRptFafLinkQuery.P_SYSTEM, ResManager.loadKDString("分析体系.编号",
                "QingRptFafLinkQuery_0", "macc-faf-formplugin")));
        map.put(QingRptFafLinkQuery.P_MODEL, builParam(QingRptFafLinkQuery.P_MODEL, ResManager.loadKDString("分析模型.编号",
                "QingRptFafLinkQuery_1", "macc-faf-formplugin")));

        map.put(QingRptFafLinkQuery.P_PARAMKEY, builParam(QingRptFafLinkQuery.P_PARAMKEY,
                ResManager.loadKDString("过滤条件.维度编号", "QingRptFafLinkQuery_2", "macc-faf-formplugin")));
        map.put(QingRptFafLinkQuery.P_PARAMVALUE, builParam(QingRptFafLinkQuery.P_PARAMVALUE,
                ResManager.loadKDString("过滤条件.维度值", "QingRptFafLinkQuery_3", "macc-faf-formplugin")));
        return map;
    }

    @Override
    public void jump(Map<String, CustomHyperParam> params, Map<String, Object> context) {
        // The view comes from the context and is used for every message and for opening the
        // report.
        IFormView view = (IFormView) context.get("view");
        try {
            Object systemnumber = params.get(QingRptFafLinkQuery.P_SYSTEM).getValue();
            Object modelnumber = params.get(QingRptFafLinkQuery.P_MODEL).getValue();
            // Both numbers must match, so a model number under a different system finds no model.
            QFilter filter = new QFilter("analysis_system.number", "=", systemnumber).and("number", "=", modelnumber);
            DynamicObject model = BusinessDataServiceHelper.loadSingle("pa_analysismodel", filter.toArray());
            // When no model matches, the user gets a tip and nothing is parsed or opened.
            if (model == null) {
                view.showTipNotification(String.format(ResManager.loadKDString("分析模型（%1$s）不存在。",
                        "QingRptFafLinkQuery_4", "macc-faf-formplugin"), modelnumber));
                return;
            }
            QingCustomHyperParamParser paramParser = new QingCustomHyperParamParser(model);
            // parse fills the list, so it must run before getQFilters.
            paramParser.parse(params);
            List<QFilter> qFilters = paramParser.getQFilters();
            ReportShowParameter fsp = new ReportShowParameter();
            fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            fsp.setFormId("faf_data_query");// 数据查询界面
            ReportQueryParam param = new ReportQueryParam();
            // Marks the opened query as coming from a link; system, model and summary type are
            // preset as filter items.
            param.getCustomParam().put("from_linkquery", "true");
            param.getFilter().addFilterItem("anasystem", model.getLong("analysis_system_id"));
            param.getFilter().addFilterItem("anamodel", model.getPkValue());
            param.getFilter().addFilterItem("datatype", DataQueryTypeEnum.SUMMARY.getCode());
            // The parsed conditions go into the custom filter, on top of those items.
            param.getCustomFilter().addAll(qFilters);
            fsp.setQueryParam(param);
            view.showForm(fsp);
        } catch (Exception ex) {
            LogFactory.getLog(QingRptFafLinkQuery.class).info("faf.exception.info" + SerializationUtils.toJsonString(params));
            ViewHelper.showNotification(view,
                    ResManager.loadKDString("入参解析发生错误，请检查报表配置信息。", "QingRptFafLinkQuery_6", "macc-faf-formplugin"), ex);
        }
    }

    /**
     * Shared by all four parameters, each declared with string type.
     */
    private CustomHyperParam builParam(String name, String alias) {
        CustomHyperParam param = new CustomHyperParam(name, alias, true);
        param.setParamType(CustomHyperParam.ParamType.String_Type);
        return param;
    }
}
