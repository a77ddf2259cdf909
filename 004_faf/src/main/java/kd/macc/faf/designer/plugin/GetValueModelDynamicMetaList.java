/*
 * List plugin for a GetV model's dynamic entity list that narrows the period filter column by the
 * model's period dimension. The model id is read from the page cache key cache_modelid. Otherwise
 * it is looked up with the list's bill form id and then cached. The model object is built once per
 * plugin instance from that id. In lookup mode, no period filter is added.
 */
package kd.macc.faf.designer.plugin;

import java.util.EventObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.macc.faf.bservice.system.Dimension;
import kd.macc.faf.designer.GetValueModelBusinessServiceHelper;
import kd.macc.faf.designer.getv.GetValueModelBusinessDynamic;

/**
 * GetV模型动态实体列表
 */
public class GetValueModelDynamicMetaList extends AbstractListPlugin {

    private GetValueModelBusinessDynamic modelBusinessDynamic;

    protected GetValueModelBusinessDynamic getModelBusinessDynamic() {

        if (this.modelBusinessDynamic == null) {
            this.modelBusinessDynamic = GetValueModelBusinessDynamic.create(getModelId());
        }
        return this.modelBusinessDynamic;
    }

    protected Long getModelId() {

        try {
            String cacheModelid = getPageCache().get("cache_modelid");
            if (StringUtils.isNotBlank(cacheModelid)) {
                return Long.valueOf(cacheModelid);
            } else {
                String billFormId = ((IListView) getView()).getBillFormId();
                // The bill form id is used as the table number in this lookup.
                Long modelId = GetValueModelBusinessServiceHelper.queryModelIdByTableNumber(billFormId);
                getPageCache().put("cache_modelid", String.valueOf(modelId));
                return modelId;
            }
        } catch (Exception ex) {
            // Any failure in reading the cache or in the lookup is rethrown as a KDBizException
            // with the original message.
            throw new KDBizException(String.format("throw exception: %s ,modelId not find.", ex.getMessage()));
        }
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
    public void filterColumnSetFilter(SetFilterEvent args) {//过滤(参考)条件年、期间，不控制组织
        super.filterColumnSetFilter(args);

        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        if (listShowParameter.isLookUp()) {
            return;
        }

        GetValueModelBusinessDynamic businessDynamic = getModelBusinessDynamic();
        String periodNumber = businessDynamic.getPeriodField().getNumber();

        //周期
        if (args.getFieldName().startsWith(periodNumber + ".")) {

            Dimension periodField = businessDynamic.getPeriodField();
            QFilter periodTypeFilter = periodField.getOriginQFilter(true);
            if (periodTypeFilter != null) {
                args.addCustomQFilter(periodTypeFilter);
            }
        }
    }
}
