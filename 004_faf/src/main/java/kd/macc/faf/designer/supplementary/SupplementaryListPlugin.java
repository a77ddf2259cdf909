/*
 * Adjusts the filter panel and F7 pickers of a supplementary-data list to the model's period and
 * organization fields, and checks permissions before list operations run. Filter fields are
 * matched to the model by name prefix. Period fields get the period-type filter and a default
 * period. Org fields are limited to the orgs the user may import into. Any other F7 field gets the
 * model's dimension filter. Org and period filter values are stored in the page cache under
 * _cache_filter_ plus the field name, by filterContainerInit and by search clicks. itemClick reads
 * them back to open the data query form for viewdata.
 */
package kd.macc.faf.designer.supplementary;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.macc.faf.common.FAFUtils;
import kd.macc.faf.dataquery.dto.FAFDataQueryReviewFormPluginDTO;
import kd.macc.faf.dataquery.query.FAFDataQueryReviewFormPlugin;
import kd.macc.faf.designer.SupplementaryPermissionServiceHelper;
import kd.macc.faf.designer.model.ModelBusinessDynamic;

public class SupplementaryListPlugin extends AbstractSupplementaryListPlugin {


    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        // Lookup lists leave the filter columns as they are. Defaults are only set when the list
        // is opened normally.
        if (listShowParameter.isLookUp()) {
            return;
        }
        try {
            ModelBusinessDynamic modelBusinessDynamic = getModelBusinessDynamic();
            String periodNumber = modelBusinessDynamic.getPeriodNumber();
            List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
            for (FilterColumn filterColumn : filterColumnList) {
                CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
                // The trailing dot matches subfields of the period field, such as the id column
                // that itemClick later reads back from the cache.
                if (commonFilterColumn.getFieldName().startsWith(periodNumber + ".")) {
                    List<ComboItem> comboItems = commonFilterColumn.getComboItems();
                    // A period column with no choices has its default cleared, so no period value
                    // is preset.
                    if (comboItems == null || comboItems.isEmpty()) {
                        commonFilterColumn.setDefaultValue(null);
                        continue;
                    }
                    // A default is set only when none exists: the first combo item is used. It is
                    // cached only if nothing is cached yet, so a value saved by an earlier search
                    // is kept.
                    if (commonFilterColumn.getDefaultValues().isEmpty()) {
                        String value = comboItems.get(0).getValue();
                        commonFilterColumn.setDefaultValue(value);
                        if (getPageCache().get("_cache_filter_" + commonFilterColumn.getFieldName()) == null) {
                            getPageCache().put("_cache_filter_" + commonFilterColumn.getFieldName(), value);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any error here, including a failed model lookup, is rethrown as KDBizException
            // carrying only the message.
            throw new KDBizException(e.getMessage());
        }
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        ModelBusinessDynamic modelBusinessDynamic = getModelBusinessDynamic();
        String periodNumber = modelBusinessDynamic.getPeriodNumber();
        // For a period column, choices are limited to the model's period type. Base-data columns
        // also default to the id from getNowPrePeriodId. The return skips the org check below.
        if (args.getFieldName().startsWith(periodNumber + ".")) {
            QFilter periodTypeFilter = modelBusinessDynamic.getPeriodTypeFilter();
            if (periodTypeFilter != null) {
                args.addCustomQFilter(periodTypeFilter);
            }
            Object source = args.getSource();
            if (source instanceof CommonBaseDataFilterColumn) {
                Object pkvalue = modelBusinessDynamic.getNowPrePeriodId();
                if (pkvalue != null) {
                    ((CommonBaseDataFilterColumn) source).setDefaultValue(String.valueOf(pkvalue));
                }
            }
            return;
        }

        String orgNumber = modelBusinessDynamic.getOrgNumber();
        // Org columns list only the orgs the user may import into. A null set from the helper adds
        // no filter, so all orgs stay visible.
        if (args.getFieldName().startsWith(orgNumber + ".")) {
            Set<Long> permOrgs = SupplementaryPermissionServiceHelper.getImportDataToModelAllPermOrgs(getView());
            if (permOrgs != null) {
                args.addCustomQFilter(new QFilter("id", "in", permOrgs));
            }
        }
    }


    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        ModelBusinessDynamic mbd = getModelBusinessDynamic();

        Map<String, List<Object>> currentCommonFilter = args.getCurrentCommonFilter();
        if (currentCommonFilter!=null){
            // Only the first entry of the FieldName list is read. The map is expected to hold
            // FieldName and Value lists.
            String fieldName = String.valueOf(currentCommonFilter.get("FieldName").get(0));
            if (fieldName.startsWith(mbd.getOrgNumber())||fieldName.startsWith(mbd.getPeriodNumber())) {
                List<Object> value = currentCommonFilter.get("Value");
                //组织和期间字段的过滤值缓存一份
                String collect = value.stream().map(Object::toString).collect(Collectors.joining(","));
                getPageCache().put("_cache_filter_"+fieldName,collect);
            }
        }

        super.filterContainerSearchClick(args);

    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);

        String fieldName = args.getFieldName();
        ModelBusinessDynamic modelBusinessDynamic = getModelBusinessDynamic();
        // Applies the same org restriction as filterColumnSetFilter, this time to the F7 picker
        // opened from the filter panel.
        if (fieldName.startsWith(modelBusinessDynamic.getOrgNumber() + ".")) {
            Set<Long> permOrgs = SupplementaryPermissionServiceHelper.getImportDataToModelAllPermOrgs(this.getView());
            if (permOrgs != null) {
                args.addCustomQFilter(new QFilter("id", "in", permOrgs));
            }
        } else if (args.getFieldName().startsWith(modelBusinessDynamic.getPeriodNumber() + ".")) {
            QFilter periodTypeFilter = modelBusinessDynamic.getPeriodTypeFilter();
            if (periodTypeFilter != null) {
                args.addCustomQFilter(periodTypeFilter);
            }
        } else {
            // Any other field is handled as a dimension. When getDimensionQFilter returns null,
            // the picker is left unfiltered.
            QFilter customQFilter = modelBusinessDynamic.getDimensionQFilter(args.getFieldName());
            if (customQFilter != null) {
                args.addCustomQFilter(customQFilter);
            }

        }
    }

    @Override
    public void registerListener(EventObject e) {
        // Only the viewdata toolbar item is registered, and itemClick handles it.
        addItemClickListeners("viewdata");

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();

        if ("viewdata".equals(itemKey)) {
            //补录数据查询
            try {
                ModelBusinessDynamic dynamic = getModelBusinessDynamic();
                // These keys must match what filterContainerInit and filterContainerSearchClick
                // wrote, that is _cache_filter_ plus the org or period field name plus .id.
                String orgtxt = getPageCache().get("_cache_filter_" + dynamic.getOrgNumber()+".id");
                String periodtxt = getPageCache().get("_cache_filter_" + dynamic.getPeriodNumber()+".id");
                List<Long> orgids=null;
                Long periodid=null;

                // A blank cache entry leaves orgids or periodid null, and null is passed as-is to
                // the DTO.
                if (StringUtils.isNotBlank(orgtxt)) {
                    orgids = FAFUtils.toIds(orgtxt);
                }
                if (StringUtils.isNotBlank(periodtxt)) {
                    // Long.valueOf expects a single id. Any other text throws and ends in the
                    // catch below, which only logs.
                    periodid = Long.valueOf(periodtxt);
                }
                // The DTO is built from the model's system pk and its own pk, both cast to Long.
                FAFDataQueryReviewFormPluginDTO formDTO = new FAFDataQueryReviewFormPluginDTO((Long) dynamic.getSystemPkvalue(), (Long) dynamic.getPkValue());
                formDTO.setOrgIds(orgids);
                formDTO.setPeriodId(periodid);
                FAFDataQueryReviewFormPlugin.showForm(this, formDTO);

            } catch (Exception ex) {
                // Errors are only logged, so a failed viewdata click shows the user no message.
                LogFactory.getLog(SupplementaryListPlugin.class).error("[faf]list,supplementary", ex);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();

        // checkPerm is consulted for every operation key. On failure, the user gets a tip naming
        // the operation and the operation is cancelled.
        if(!SupplementaryPermissionServiceHelper.checkPerm(this.getView(),operateKey)){
            this.getView().showTipNotification(String.format(ResManager.loadKDString("您没有数据补录的%s权限，请联系管理员添加权限。", "SupplementaryListPlugin_0", "macc-faf-formplugin"),  operate.getOperateName().toString()));
            args.setCancel(true);
        }

        // For delete, a batch size of 0 and the model pk are passed as operation options. Each
        // selected row adds one option keyed by its primary key, with its row key as the value, so
        // the delete operation receives the chosen rows.
        if ("delete".equals(operate.getOperateKey())) {
            operate.getOption().setVariableValue("batchop_batchsize", "0");
            operate.getOption().setVariableValue("analysismodel", String.valueOf(this.getModelBusinessDynamic().getPkValue()));
            //传递选中数据的参数
            ListSelectedRowCollection listSelectedData = args.getListSelectedData();
            for (ListSelectedRow selectedRow : listSelectedData) {
                operate.getOption().setVariableValue(String.valueOf(selectedRow.getPrimaryKeyValue()), String.valueOf(selectedRow.getRowKey()));
            }
        }
    }



    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

    }

}
