/*
 * Adds model-driven filtering and drill-through to a dynamic-model theme list. Period and
 * organization filter columns and F7 pickers get filters from the model, and the list is limited
 * by organization data permission. Export is gated on a permission check, and the detail link and
 * non-calculated measure hyperlinks open forms for the clicked summary row. Filter-column and list
 * filtering are skipped in lookup mode; the F7 picker filter is not.
 */
package kd.macc.faf.designer.plugin;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.IndexModeSetEvent;
import kd.bos.orm.query.QFilter;
import kd.macc.faf.bservice.helper.ViewHelper;
import kd.macc.faf.dataquery.dto.FAFDataQueryDetailDTO;
import kd.macc.faf.dataquery.query.FAFDataQueryDetailFormPlugin;
import kd.macc.faf.dataquery.query.PADataReviewHelper;
import kd.macc.faf.designer.DataPermissionQuery;
import kd.macc.faf.designer.meta.ColumnProp;
import kd.macc.faf.designer.model.MeasureProp;
import kd.macc.faf.designer.model.ModelBusinessDynamic;
import kd.macc.faf.util.NumberUtils;

/**
 * 基于动态模型 动态主题列表
 */
public class DynamicModelList extends AbstractDynamicModelList {

    @Override
    public void setIndexMode(IndexModeSetEvent indexModeSetEvent) {
        // Index mode is set on the event before the base handler runs, so the base receives it
        // already enabled.
        indexModeSetEvent.setIndexMode(true);
        super.setIndexMode(indexModeSetEvent);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        if (listShowParameter.isLookUp()) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"f7selectedlistap"});//常用查询
        }
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {//过滤(参考)条件期间、组织
        super.filterColumnSetFilter(args);

        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        // Lookup lists keep the default filter columns, with no period or organization narrowing.
        if(listShowParameter.isLookUp()) {
            return;
        }

        ModelBusinessDynamic modelBusinessDynamic = getModelBusinessDynamic();
        String periodNumber = modelBusinessDynamic.getPeriodNumber();
        // Matching the period number plus a dot picks only its sub-fields: with period number
        // period, period.name matches but periodx.name does not.
        if(args.getFieldName().startsWith(periodNumber + ".")) {
            //周期过滤

            QFilter periodTypeFilter = modelBusinessDynamic.getPeriodTypeFilter();

            if (periodTypeFilter != null) {

                args.addCustomQFilter(periodTypeFilter);
            }

            Object source = args.getSource();
            if(source instanceof CommonBaseDataFilterColumn) {

                // For a common base-data column, the default selection becomes the string form of
                // getNowPrePeriodId when that is not null.
                Object pkvalue = modelBusinessDynamic.getNowPrePeriodId();
                if(pkvalue != null) {

                    ((CommonBaseDataFilterColumn) source).setDefaultValue(String.valueOf(pkvalue));
                }
            }
        }

        // This is not an else branch, so a field matching both prefixes gets both sets of filters.
        String orgNumber = modelBusinessDynamic.getOrgNumber();
        if (args.getFieldName().startsWith(orgNumber + ".")) {

            // 组织过滤
            QFilter orgQFilter = DataPermissionQuery.create().getOrgQFilter("id", "faf_data_query");

            // Here the permission filter targets the id field of the column's records, while
            // setFilter targets the model's organization field on the list rows.
            if (orgQFilter != null) {
                args.getCustomQFilters().add(orgQFilter);
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) { //重写前端过滤事件，根据数据权限去过滤数据
        super.setFilter(e);

        try {
            ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();

            if(listShowParameter.isLookUp()) {//参考中就不需要过滤
                return;
            }

            ModelBusinessDynamic modelBusinessDynamic = getModelBusinessDynamic();
            String orgNumber = modelBusinessDynamic.getOrgNumber();

            //组织
            QFilter orgQFilter = DataPermissionQuery.create().getOrgQFilter(orgNumber, "faf_data_query");
            // A null permission filter leaves the list unrestricted by organization.
            if(orgQFilter != null) {
                e.getCustomQFilters().add(orgQFilter);
            }
        } catch (Exception ex) {

            // If resolving the model or the permission fails, the list is restricted to id 0 and
            // the error is shown rather than thrown.
            e.getCustomQFilters().add(new QFilter("id", "=", 0L));
            ViewHelper.showNotification(getView(), "", ex);
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {//过滤(参考)条件年、期间，不控制组织
        super.filterContainerBeforeF7Select(args);

        ModelBusinessDynamic modelBusinessDynamic = getModelBusinessDynamic();

        // Unlike the filter-column handler, this also runs in lookup mode. The period field gets
        // the period type filter; every other field gets the model's dimension filter for that
        // name, if there is one.
        if (args.getFieldName().startsWith(modelBusinessDynamic.getPeriodNumber() + ".")) {
            //周期过滤

            QFilter periodTypeFilter = modelBusinessDynamic.getPeriodTypeFilter();

            if (periodTypeFilter != null) {

                args.addCustomQFilter(periodTypeFilter);
            }
        } else {

            QFilter customQFilter = modelBusinessDynamic.getDimensionQFilter(args.getFieldName());
            if (customQFilter != null) {
                args.addCustomQFilter(customQFilter);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        // Only export by selected fields is checked. The permission is checked on faf_data_query
        // under the faf and pa app ids, and a missing permission cancels the export with an error.
        if ("exportlistbyselectfields".equals(operate.getOperateKey())) {

            DataPermissionQuery permissionQuery = DataPermissionQuery.create();
            permissionQuery.setAppId("faf", "pa");
            if(!permissionQuery.checkPermission("faf_data_query", "4730fc9f000004ae")) {

                this.getView().showErrorNotification(ResManager.loadKDString("无“数据汇总查询”的“导出”权限，请联系管理员。", "DynamicModelList_0", "macc-faf-formplugin"));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        try {
            String operateKey = ((FormOperate) args.getSource()).getOperateKey();
            // The success pk ids decide the case: more than one shows a tip, exactly one opens the
            // detail form, and none does nothing.
            if ("linkquerydetails".equals(operateKey) && args.getOperationResult().isSuccess()) {
                List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
                int selectRows = successPkIds.size();
                if (selectRows > 1) {
                    getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "DynamicModelList_1", "macc-faf-formplugin"));
                } else if (selectRows == 1) {
                    // The pk is cast to Long for the summary id; a non-Long key throws and is
                    // reported by the catch below.
                    Object pkValue = successPkIds.get(0);

                    FAFDataQueryDetailDTO queryDetailDTO = new FAFDataQueryDetailDTO();
                    //模型ID
                    queryDetailDTO.setModelId(NumberUtils.nullToLongZero(getModelId()));
                    //汇总ID
                    queryDetailDTO.setSummaryId(NumberUtils.nullToLongZero((Long)pkValue));
                    //是否数值，false-原值，true-数值
                    queryDetailDTO.setShowNumber(false);
                    //数据范围:1-本次加工范围
                    queryDetailDTO.setDataRange("1");
                    FAFDataQueryDetailFormPlugin.showForm(this, queryDetailDTO);
                }
            }
        } catch (Exception ex) {

            ViewHelper.showNotification(getView(), "", ex);
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);

        try {
            String fieldName = args.getFieldName();
            ModelBusinessDynamic businessDynamic = getModelBusinessDynamic();
            ColumnProp columnProp = businessDynamic.getColumnProp(fieldName);

            // Only non-calculated measure columns are intercepted. The default hyperlink action is
            // cancelled, and the review form opens for the model's pk, the clicked row's pk and
            // the field name. Other columns keep their default behaviour.
            if (columnProp instanceof MeasureProp && !((MeasureProp) columnProp).isCalc()) {
                args.setCancel(true);

                ListSelectedRow currentRow = ((BillListHyperLinkClickEvent) args.getHyperLinkClickEvent()).getCurrentRow();

                Long modelId = (Long) businessDynamic.getPkValue();//模型
                Long summaryId = (Long) currentRow.getPrimaryKeyValue();//汇总id

                PADataReviewHelper.showDataReviewForm(getView(), modelId, summaryId, fieldName);
            }

        } catch (Exception ex) {

            // On failure the click is still cancelled, so no default action runs, and the error is
            // shown.
            args.setCancel(true);
            ViewHelper.showNotification(getView(), "", ex);
        }
    }
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
    }
}
