/*
 * Drives the list of analysis dimensions (pa_dimension) that belong to one analysis system, whose
 * id arrives as the custom parameter "anaSystemId". Opening is refused without permission on
 * pa_anasystemsetting; otherwise the list is filtered to that system and the id is handed to the
 * detail form. Toolbar buttons open selection pages, and closedCallBack turns what they return
 * into new dimensions. Both import paths share newDimensionBuilder, whose field list fixes the
 * position of every value passed to addValues. After a successful delete, and after a bcm or epm
 * import, a parent pa_anasystemconfig view is refreshed.
 */
package kd.macc.faf.system;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.faf.bservice.helper.ViewHelper;
import kd.macc.faf.dto.ResultDTO;
import kd.macc.faf.enums.FAFDimensionTypeEnum;
import kd.macc.faf.enums.ImportDimensionTypeEnum;
import kd.macc.faf.helper.OrgHelper;
import kd.macc.faf.param.FAFDimensionSelect;
import kd.macc.faf.template.FAFDynamicObjectTemplate;
import kd.macc.faf.template.FAFFrameworkTemplate;
import kd.macc.faf.template.FAFTemplate;
import kd.macc.faf.util.BaseDataUtil;

/**
 * 分析维度
 */
public class FAFDimensionList extends AbstractListPlugin {

    @Override
    public void preOpenForm(final PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        Object source = e.getSource();
        if (source instanceof FormShowParameter) {
            FormShowParameter showParameter = (FormShowParameter) source;
            // The whole form is cancelled, with OrgHelper's message, when the permission check on
            // the analysis system setting fails for this show parameter.
            if (!OrgHelper.checkPermission(showParameter, "pa_anasystemsetting")) {
                e.setCancel(true);
                e.setCancelMessage(OrgHelper.getCancelFormMessage(showParameter, "pa_anasystemsetting"));
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration itemClick would never receive the toolbar button keys it
        // switches on.
        this.addItemClickListeners("_toolbar_");
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // A null or zero id adds no filter, so the list then shows dimensions of every system.
        Long anaSystemId = (Long)getView().getFormShowParameter().getCustomParam("anaSystemId");
        if (anaSystemId != null && anaSystemId != 0) {
            QFilter filter = new QFilter("system", "=", anaSystemId);
            e.addCustomQFilter(filter);
        }
    }

    /**
     * 将当前体系传递给维度详情页
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // The detail form receives the id under the key "system", not "anaSystemId".
        Long anaSystemId = (Long)getView().getFormShowParameter().getCustomParam("anaSystemId");
        if (anaSystemId != null && anaSystemId != 0) {
            e.getParameter().setCustomParam("system", anaSystemId);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // The button key is also used as the close callback id, so closedCallBack must test the
        // same strings.
        switch (itemKey) {
            case "importdatafromasstact":
                showAsstactF7Page();
                break;
            case "bcm":
            case "epm":
                showDimensionSelect(itemKey);
                break;
            case "bd_asstacttype":
                showf7_bd_asstacttype();
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // 维度删除操作返回父页面刷新
        if ("delete".equals(operateKey) && operationResult.isSuccess()) {
            IFormView parentView = getView().getParentView();
            if (parentView != null && "pa_anasystemconfig".equals(parentView.getEntityId())) {
                parentView.updateView();
                getView().sendFormAction(parentView);
            }
        }
    }


    @Override
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        // Any exception raised while importing or reporting is shown as a notification instead of
        // escaping the callback.
        try{
            String actionId = closedCallBackEvent.getActionId();
            Object returnData = closedCallBackEvent.getReturnData();
            // 核算维度导入
            if ("importdatafromasstact".equals(actionId)) {
                // A null return means the selection page was closed without choosing rows, so
                // nothing is imported.
                if (returnData != null) {//选择了核算维度
                    //引入核算维度
                    importDimensionFromAsstact(returnData);
                    this.getView().updateView();
                }
            } else if ("bd_asstacttype".equals(actionId)) {
                if (returnData != null) {//选择了核算维度
                    //引入核算维度
                    importFromBdAsstacttype(returnData);
                    this.getView().updateView();
                }
            } else {
                // For these two action ids the return data is cast to a ResultDTO, and this code
                // only refreshes views and reports its counts.
                if (returnData != null && ("epm".equals(actionId) || "bcm".equals(actionId))) { //BCM\EPM模板维度导入
                    // 父页面进行刷新
                    IFormView parentView = getView().getParentView();
                    if (parentView != null && "pa_anasystemconfig".equals(parentView.getEntityId())) {
                        parentView.updateView();
                        getView().sendFormAction(parentView);
                    }
                    ResultDTO result = (ResultDTO) returnData;
                    if (result.isExceptionInterrupt()) {
                        getView().showMessage(ResManager.loadKDString("导入维度发生异常，请联系相关人员排查。", "FAFDimensionList_4", "macc-faf-formplugin", new Object[0]));
                    } else {
                        int success = result.getSuccess();
                        int failure = result.getFailure();
                        String message = result.getMessage();
                        // A result counts as clean only with zero failures and no message; e.g.
                        // success 5, failure 0, message null gives the short success text with 5,
                        // while failure 1 gives the text with both counts and the reason.
                        if (failure == 0 && message == null) {
                            getView().showMessage(String.format(ResManager.loadKDString("维度保存成功。（成功数：%d）", "FAFDimensionList_5", "macc-faf-formplugin", new Object[0]), success));
                        } else {
                            getView().showMessage(String.format(ResManager.loadKDString("成功条数：%1$d；失败条数：%2$d；原因：%3$s。", "FAFDimensionList_6", "macc-faf-formplugin", new Object[0]), success, failure, message));
                        }
                    }
                    // Reloads this list so the imported dimensions appear.
                    getView().invokeOperation("refresh");
                }
            }
        }catch (final Exception ex){
            ViewHelper.showNotification(this.getView(), "", ex);
        }
    }

    private void importDimensionFromAsstact(Object returnData) {
        // Selected rows are ai_asstacttype records; existing dimension numbers of the current
        // system are gathered first so the builder can skip duplicates.
        Object[] primaryKeyValues = ((ListSelectedRowCollection)returnData).getPrimaryKeyValues();
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache(primaryKeyValues, "ai_asstacttype");
        List<String> dimensionNumbersOfCurrentSystem =
                BusinessDataServiceHelper.loadFromCache("pa_dimension", new QFilter("system", "=", getAnaCurrentSystemId()).toArray()).values().stream()
                        .map(dy -> dy.getString("number") ).collect(Collectors.toList());
        // An empty load saves nothing and shows no duplicate message.
        if (!CollectionUtils.isEmpty(dynamicObjectMap)) {
            buildAndSaveDimensionThroughImport(dynamicObjectMap, dimensionNumbersOfCurrentSystem);
        }
    }

    /**
     * Each selected record becomes one positional row in the order of newDimensionBuilder's
     * setFields: number, name, dimensiontype, dimensionsource, assistantsource, asstacttype_id,
     * bd_asstacttype_id, then the entry rows.
     */
    private void buildAndSaveDimensionThroughImport(Map<Object, DynamicObject> dynamicObjectMap, List<String> dimensionNumbersOfCurrentSystem) {
        String nameLocalStr = FAFFrameworkTemplate.getName();
        String numberLocalStr = FAFFrameworkTemplate.getNumber();
        List<String> existDimensionNumberList =new ArrayList<>();
        FAFTemplate.Builder builder = newDimensionBuilder("1");
        for (DynamicObject dynamicObject : dynamicObjectMap.values()) {
            Object id =  dynamicObject.get("id");
            String datatype = dynamicObject.getString("datatype");
            String name = dynamicObject.getString("name");
            String number = getImportDimensionNumber(dynamicObject.getString("number"));
            // Names are cut to at most 100 characters; a null name becomes an empty string.
            String nameStr = name == null ? "" : name.substring(0, Math.min(name.length(), 100));
            // The duplicate test compares the derived, prefixed number against the list loaded
            // before this loop; skipped records are kept as "name[number]" for the later message.
            if(dimensionNumbersOfCurrentSystem.contains(number)) {
                existDimensionNumberList.add(nameStr+'['+number+"]");
                continue;
            }
            // Data types other than the four handled cases add no row.
            switch (ImportDimensionTypeEnum.getEnumByCode(datatype)) {
                case BASE_DATA:
                    // Base data rows carry valuesource_id as dimension source, 0 as assistant
                    // source, and the record id as asstacttype_id with bd_asstacttype_id 0; each
                    // gets number and name entry rows marked '5'.
                    builder.addValues(new Object[]{number, nameStr,
                                    String.valueOf(FAFDimensionTypeEnum.DATABASE.getCode()),
                                    dynamicObject.get("valuesource_id"),
                                    0, id, 0,
                                    new Object[]{new Object[]{"number", numberLocalStr, '5'}, new Object[]{"name", nameLocalStr, '5'}}}
                    );
                    break;
                case ASSISTANT_DATA:
                    // Assistant data rows leave dimension source empty and take assistanttype_id
                    // as assistant source.
                    builder.addValues(new Object[]{number, nameStr,
                                    String.valueOf(FAFDimensionTypeEnum.ASSISTANTDATA.getCode()),
                                    "",
                                    dynamicObject.get("assistanttype_id"),
                                    id, 0,
                                    new Object[]{new Object[]{"number", numberLocalStr, '5'}, new Object[]{"name", nameLocalStr, '5'}}}
                    );
                    break;
                case TEXT:
                // Text and boolean types both map to the OTHER dimension type with no source.
                case BOOL:
                    builder.addValues(new Object[]{number, nameStr,
                                    String.valueOf(FAFDimensionTypeEnum.OTHER.getCode()),
                                    "", 0, id, 0,
                                    new Object[]{new Object[]{"number", numberLocalStr, '5'}, new Object[]{"name",nameLocalStr,  '5'}}}
                    );
                    break;
                default:
                    break;
            }
        }
        // Saved through SaveServiceHelper, unlike the bd_asstacttype import, which runs the "save"
        // operation and reports its result.
        SaveServiceHelper.save(builder.finish().getDynamicObjects());
        // Non-duplicate rows are already saved by now; the error lists every skipped entry joined
        // with a full-width comma, plus the system name.
        if(!CollectionUtils.isEmpty(existDimensionNumberList)) {
            DynamicObject anaSystem = BusinessDataServiceHelper.loadSingleFromCache("pa_anasystemsetting", "number,name", new QFilter("id", "=", getAnaCurrentSystemId()).toArray());
            this.getView().showErrorNotification(
                String.format(ResManager.loadKDString("维度“%1$s”的数据在体系“%2$s”中已存在，不允许重复。", "FAFDimensionList_3", "macc-faf-formplugin", new Object[0])
                ,StringUtils.join(existDimensionNumberList.toArray(),"，")
                , anaSystem.getString("name"))
            );
        }

    }

    /**
     * Adds the "pa_" prefix, keeps the first 25 characters and lowercases with an English locale;
     * e.g. "Customer" gives "pa_customer", and a 30-character number keeps only its first 22
     * characters after the prefix.
     */
    private String getImportDimensionNumber(String number) {
        String numberWithPrefix = "pa_" + number;
        return numberWithPrefix.substring(0, Math.min(numberWithPrefix.length(), 25)).toLowerCase(Locale.ENGLISH);
    }


    /**
     * Values set here apply to every row: not a system default, the current system loaded as an
     * object, empty type fields, group 0, and the given source ("1" for ai_asstacttype imports,
     * "4" for bd_asstacttype imports). The nested array names the fields of the
     * dimensionentryentity rows.
     */
    private FAFTemplate.Builder newDimensionBuilder(String systemsource) {
        return FAFDynamicObjectTemplate.create("pa_dimension")
                .propsCommon()
                //是否体系默认
                .put("isdefault", "0")
                // 所属体系
                .put("system", BusinessDataServiceHelper.loadSingle(getAnaCurrentSystemId(), "pa_anasystemsetting"))
                //核算字段类型;核算对象字段类型;币种字段类型
                .put("typefield", "")
                .put("grouptype", "")
                .put("group", 0)
                // 维度来源
                .put("systemsource", systemsource)
                .template()
                .setFields(new Object[]{"number",
                        "name",
                        "dimensiontype",
                        "dimensionsource",
                        "assistantsource",
                        "asstacttype_id",
                        "bd_asstacttype_id",
                        new Object[]{"fieldnumber",
                                "fieldname",
                                "datatype",
                                "dimensionentryentity"}});
    }

    /**
     * Reads the same custom parameter as setFilter, so it is null when the form was opened without
     * it.
     */
    private Long getAnaCurrentSystemId() {
        return (Long)this.getView().getFormShowParameter().getCustomParam("anaSystemId");
    }


    /** 基础核算维度导入
     */
    private void importFromBdAsstacttype(Object returnData) {
        // Records are loaded directly rather than from cache; no duplicate check runs here,
        // because the selection page already hides types this system has imported.
        Object[] primaryKeyValues = ((ListSelectedRowCollection) returnData).getPrimaryKeyValues();
        DynamicObject[] bdAsstacttypes = BusinessDataServiceHelper.load(primaryKeyValues, EntityMetadataCache.getDataEntityType("bd_asstacttype"));
        FAFTemplate.Builder builder = newDimensionBuilder("4");
        for (DynamicObject dynamicObject : bdAsstacttypes) {
            Object id = dynamicObject.get("id");
            String nubmerStr = "gl_"+dynamicObject.getString("number");
            // Numbers get the "gl_" prefix and are then cut to 25 characters and lowercased, as in
            // getImportDimensionNumber.
            String number = nubmerStr.substring(0, Math.min(nubmerStr.length(), 25)).toLowerCase(Locale.ENGLISH);
            String nameStr = dynamicObject.getString("name");
            // A null name falls back to the derived number.
            String name = nameStr == null ? number : nameStr.substring(0, Math.min(nameStr.length(), 100));
            String valuetype = dynamicObject.getString("valuetype");// 1-基础资料, 2-辅助资料, 3-文本
            // Here the dimension type code is passed without String.valueOf, the value source as a
            // loaded object, and the record id goes into bd_asstacttype_id with asstacttype_id 0.
            if ("1".equals(valuetype)) {
                builder.addValues(new Object[]{number,
                                name,
                                FAFDimensionTypeEnum.DATABASE.getCode(),
                                dynamicObject.getDynamicObject("valuesource"),
                                0, 0, id,
                                new Object[]{new Object[]{"number", FAFFrameworkTemplate.getNumber(), '5'}, new Object[]{"name", FAFFrameworkTemplate.getName(), '5'}}}
                );
            } else if ("2".equals(valuetype)) {
                builder.addValues(new Object[]{number,
                                name,
                                FAFDimensionTypeEnum.ASSISTANTDATA.getCode(),
                                "",
                                dynamicObject.getString("assistanttype_id"),
                                0, id,
                                new Object[]{new Object[]{"number", FAFFrameworkTemplate.getNumber(),'5'}, new Object[]{"name", FAFFrameworkTemplate.getName(), '5'}}}
                );
            } else if ("3".equals(valuetype)) {
                // Text types pass an empty entry array instead of number and name entry rows; any
                // other valuetype adds no row.
                builder.addValues(new Object[]{number,
                                name, FAFDimensionTypeEnum.OTHER.getCode(),
                                "", 0, 0, id,
                                new Object[]{}}
                );
            }
        }
        FAFDynamicObjectTemplate template = builder.finish();
        // Runs the save operation; a failure shows the operation result, success shows a single
        // notification.
        OperationResult operationResult = OperationServiceHelper.executeOperate("save", "pa_dimension", template.getDynamicObjects(), OperateOption.create());
        if(!operationResult.isSuccess()) {
            this.getView().showOperationResult(operationResult);
        } else {
            this.getView().showSuccessNotification(ResManager.loadKDString("导入成功。", "FAFDimensionList_7", "macc-faf-formplugin", new Object[0]));
        }

    }


    private void showAsstactF7Page() {
        // The custom parameter and the callback id both carry "importdatafromasstact", which
        // closedCallBack matches; only enabled records are listed.
        ListShowParameter fsp = BaseDataUtil.createF7ShowParameter("ai_asstacttype", true,"");
        fsp.setCustomParam("systemimport", "importdatafromasstact");
        fsp.setCloseCallBack(new CloseCallBack(this, "importdatafromasstact"));
        fsp.setListFilterParameter(
            new ListFilterParameter(Collections.singletonList(new QFilter("enable", "=", "1")), null));
        this.getView().showForm(fsp);
    }

    /**
    * 显示核算类型
    */
    private void showf7_bd_asstacttype() {
        ListShowParameter fsp = BaseDataUtil.createF7ShowParameter("bd_asstacttype", true,"");
        // The callback id "bd_asstacttype" routes the selection to importFromBdAsstacttype.
        fsp.setCloseCallBack(new CloseCallBack(this, "bd_asstacttype"));
        // 方案中已引入的核算类型屏蔽
        QFilter qFilter = new QFilter("system", "=", getAnaCurrentSystemId())
                .and("bd_asstacttype", "is not null", null);
        // Collects the bd_asstacttype ids already referenced by dimensions of the current system;
        // the set removes repeats, and try-with-resources closes the DataSet.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("faf.dimension", "pa_dimension", "bd_asstacttype",
            qFilter.toArray(), null)) {
            Set<Object> list = new HashSet<>();
            for (Row row : dataSet){
                list.add(row.get("bd_asstacttype"));
            }
            // The "not in" filter hides those ids, so one accounting type is imported at most once
            // per system through this page.
            fsp.getListFilterParameter().getQFilters().add(new QFilter("id", "not in", list));
        }
        this.getView().showForm(fsp);
    }

    /**
     * 管理维度功能
     */
    private void showDimensionSelect(String importTypeKey) {
        // The button key ("bcm" or "epm") goes to FAFDimensionSelect, and the matching branch in
        // closedCallBack expects a ResultDTO back.
        FAFDimensionSelect.showDimension(FAFDimensionList.this, importTypeKey, importTypeKey);
    }

}
