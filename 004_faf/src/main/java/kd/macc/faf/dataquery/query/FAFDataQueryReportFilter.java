/*
 * Report filter for the summary query that stops a search when the selected analysis model has no
 * data table yet, and translates failures. create copies key, title, view, model, field config,
 * hidden fields and items from an existing filter into a new instance. search validates first and
 * then delegates to the base search. A KDException whose message contains the localized
 * metadata-missing text becomes a KDBizException asking the user to switch model, refresh or
 * reset. Every other failure is wrapped in ReportQueryException.
 */
package kd.macc.faf.dataquery.query;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.report.filter.ReportFilter;
import kd.macc.faf.dataquery.ModelTableHelper;
import kd.macc.faf.exception.ReportQueryException;

public class FAFDataQueryReportFilter extends ReportFilter {

    public static FAFDataQueryReportFilter create(ReportFilter reportFilter) {
        FAFDataQueryReportFilter instance = new FAFDataQueryReportFilter();
        instance.setKey(reportFilter.getKey());
        instance.setTitle(reportFilter.getTitle());
        instance.setView(reportFilter.getView());
        instance.setModel(reportFilter.getModel());
        instance.setReportFilterFieldConfig(reportFilter.getReportFilterFieldConfig());
        instance.setDefaultHiddenFields(reportFilter.getDefaultHiddenFields());
        // The source filter's item objects are added to the new instance's own list.
        instance.getItems().addAll(reportFilter.getItems());
        return instance;
    }

    @Override
    public void search() {
        try {
            // When validation fails, the tip has already been shown and the search is skipped
            // without an error.
            if (!this.validateModelTable()) {
                return;
            }
            super.search();
        } catch (Throwable t) {
            // The message match uses the localized text, so it only works when the exception
            // message is in the same language as that resource.
            if (t instanceof KDException) {
                KDException kdException = (KDException) t;
                if (kdException.getMessage() != null && kdException.getMessage()
                        .contains(ResManager.loadKDString("元数据不存在", "FAFDataQueryReportFilter_0",
                                "macc-faf-formplugin"))) {
                    throw new KDBizException(ResManager.loadKDString(
                            "分析模型已变更或者页面缓存失效，请切换模型后重新选择或者请刷新页面或者点击重置按钮。",
                            "FAFDataQueryReportFilter_1", "macc-faf-formplugin"));
                }
            }
            throw new ReportQueryException(t);
        }
    }

    private boolean validateModelTable() {
        DynamicObject anaModel = (DynamicObject) this.getView().getModel().getValue("anamodel");
        // A missing model passes validation; only a selected model without a created table blocks
        // the search.
        if (anaModel != null && !ModelTableHelper.isTableCreated(anaModel.getLong("id"))) {
            this.getView().showTipNotification(ResManager.loadKDString("该模型还没有数据表，请先建表。",
                    "FAFDataQueryReportFilter_2", "macc-faf-formplugin"));
            return false;
        }
        return true;
    }

}
