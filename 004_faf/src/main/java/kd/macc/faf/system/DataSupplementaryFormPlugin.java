/*
 * Form that lists analysis models in a left-hand card entry and, when a model row is clicked,
 * opens that model's detail table in the listflex container. The list shows only imported rows
 * and, when the user has an org restriction, only rows from permitted orgs. The search box reloads
 * the card entry with a fuzzy filter. After new data is created, the first row is selected and
 * clicked so its list opens at once. preOpenForm stops the whole form from opening when the
 * license check fails.
 */
package kd.macc.faf.system;

import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.designer.ModelBusinessServiceHelper;
import kd.macc.faf.designer.SupplementaryPermissionServiceHelper;
import kd.macc.faf.designer.model.ModelBusinessDynamic;
import kd.macc.faf.util.LicenseUtil;

import org.apache.commons.lang3.StringUtils;

public class DataSupplementaryFormPlugin extends AbstractFormPlugin implements SearchEnterListener, RowClickEventListener {
    @Override
    public void initialize() {
        super.initialize();
        CardEntry cardEntry = this.getControl("entryentity");
        // The card entry forwards row clicks to entryRowClick, which opens the model's list.
        cardEntry.addRowClickListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Search search = this.getControl("searchap");
        search.addEnterListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        refreshLeftGuideList(null);
        // An empty entry means no analysis model matched the base filter, so a tip is shown
        // instead of opening a list.
        if (this.getModel().getEntryRowCount("entryentity") == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("未发现已创建数据表的分析模型，请前往“分析体系-分析模型”中创建。", "DataSupplementaryFormPlugin_2", "macc-faf-formplugin", new Object[0]));
        } else {
            CardEntry cardEntry = this.getControl("entryentity");
            // Selecting row 0 and firing its click makes showModelListForm read row 0 as the
            // current entry row.
            cardEntry.selectRows(0, true);
            cardEntry.entryRowClick(0);
        }
    }

    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        // Blank search text reloads every model with no fuzzy filter.
        String analysisSysName = searchEnterEvent.getText();
        refreshLeftGuideList(analysisSysName);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("entryentity".equals(key)) {
            showModelListForm();
        }
    }

    private void showModelListForm() {
        try {
            // A null result means no org restriction and no org filter is added. An empty set
            // means the user may see no org, so the list is not opened.
            Set<Long> permOrgs = SupplementaryPermissionServiceHelper.getImportDataToModelAllPermOrgs(this.getView());
            if (permOrgs != null && permOrgs.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("您没有数据补录的查询权限，请联系管理员添加权限。", "DataSupplementaryFormPlugin_1", "macc-faf-formplugin", new Object[0]));
                return;
            }

            //获取当前选中数据模型id
            int entryIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            // modelid was stored by refreshLeftGuideList from the query's id column.
            Long modelId = (Long) this.getModel().getValue("modelid", entryIndex);


            ModelBusinessDynamic businessDynamic = ModelBusinessDynamic.create(modelId);
            // Any exception raised here or later is caught below, which shows the message and
            // closes a previously opened list page.
            businessDynamic.validToUse();

            ListShowParameter lsp = new ListShowParameter();
            lsp.setBillFormId(businessDynamic.getTableNumber_d());
            lsp.setFormId("bos_list");
            lsp.getOpenStyle().setShowType(ShowType.InContainer);
            lsp.getOpenStyle().setTargetKey("listflex");
            List<QFilter> qFilters = lsp.getListFilterParameter().getQFilters();
            // 只显示导入批次不为空的数据
            qFilters.add(new QFilter("importbatch", "!=", StringUtils.SPACE));
            if (permOrgs != null) {
                // 增加权限过滤
                qFilters.add(new QFilter(businessDynamic.getOrgNumber(), "in", permOrgs));
            }
            // The cached page id is written only after showForm returns, so the catch block finds
            // the id from the last open that got this far.
            this.getView().showForm(lsp);
            //保存listflexpageid, 出错时用于查找并关闭列表页
            this.getPageCache().put("listFlexPageId", lsp.getPageId());
        } catch (Exception ex) {
            LogFactory.getLog(DataSupplementaryFormPlugin.class).error("showModelListForm", ex);
            this.getView().showErrorNotification(ex.getMessage());
            // Closing the list page keeps a stale model's list from staying on screen after a
            // failed switch.
            String listFlexPageId = this.getPageCache().get("listFlexPageId");
            if(listFlexPageId != null){
                IFormView listFlexView = this.getView().getView(listFlexPageId);
                if(listFlexView != null){
                    listFlexView.invokeOperation("close");
                    this.getView().sendFormAction(listFlexView);
                }
            }
        }
    }

    /**
     * 刷新左侧模型列表
     *
     * @param searchText 搜索文本，为空时不过滤
     */
    private void refreshLeftGuideList(String searchText) {
        // getAllModelQFilter supplies the base model filter, and the search conditions are ANDed
        // onto it.
        QFilter qFilter = ModelBusinessServiceHelper.getAllModelQFilter(null);
        if (StringUtils.isNotEmpty(searchText)) {
            // The text is wrapped for a contains match, so "cost" becomes "%cost%", tested against
            // model name or number and analysis system name or number.
            String likeStr = String.format("%%%s%%", searchText);
            QFilter likeOr = new QFilter("name", "like", likeStr)
                    .or("number", "like", likeStr)
                    .or("analysis_system.name", "like", likeStr)
                    .or("analysis_system.number", "like", likeStr);
            qFilter.and(likeOr);
        }
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("data_supplement_list", "pa_analysismodel"
                , "id,name,analysis_system.id,analysis_system.name", qFilter.toArray(), "analysis_system.id desc, id desc");) {
            // The entry is cleared and rebuilt between beginInit and endInit, and updateView then
            // sends the whole entry to the client in one refresh.
            model.beginInit();
            model.deleteEntryData("entryentity");
            for (Row row : dataSet) {
                int entryIndex = model.createNewEntryRow("entryentity");
                model.setValue("systemid", row.get("analysis_system.id"), entryIndex);
                model.setValue("systemname", row.get("analysis_system.name"), entryIndex);
                model.setValue("modelid", row.get("id"), entryIndex);
                model.setValue("modelname", row.get("name"), entryIndex);
            }
            model.endInit();
            view.updateView("entryentity");
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        final String bizAppId = ShowFormHelper.getBizAppId(e.getFormShowParameter());
        final String formId = e.getFormShowParameter().getFormId();
        final LicenseCheckResult checkResult = LicenseUtil.Check(bizAppId, formId);

        boolean hasLicense = checkResult.getHasLicense();
        // The cancel message and fallback show parameter are always set, but they matter only when
        // the open is cancelled.
        e.setCancel(!hasLicense);
        e.setCancelMessage(checkResult.getMsg());
        e.setCancelFormShowParameter(checkResult.getCancelFormShowParameter());
    }

}
