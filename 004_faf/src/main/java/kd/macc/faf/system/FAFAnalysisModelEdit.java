/*
 * Drives the editing form for an analysis model: a header tied to an analysis system, plus a
 * dimension entry and a measure entry. Rows are added through multi-select F7 lists filtered by
 * ModelFieldsValidator, and the results come back through closedCallBack keyed by the property
 * name. Every change to the dimension rows runs refreshAccountTable and refreshLock.
 * refreshAccountTable derives the period type and account table from the rows' necessity codes.
 * refreshLock decides which cells stay editable and records in the page cache whether the saved
 * model is referenced. cancelDeleteEntry later reads that cache flag to block deleting saved rows.
 */
package kd.macc.faf.system;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.macc.faf.bservice.helper.ViewHelper;
import kd.macc.faf.common.FAFUtils;
import kd.macc.faf.dataquery.dto.FAFDataQueryReviewFormPluginDTO;
import kd.macc.faf.dataquery.query.FAFDataQueryReviewFormPlugin;
import kd.macc.faf.designer.model.ModelBusinessDynamic;
import kd.macc.faf.enums.DimensionNecessityEnum;
import kd.macc.faf.enums.DimensionTypeEnum;
import kd.macc.faf.enums.FAFDimensionTypeEnum;
import kd.macc.faf.enums.ModelVersionEnum;
import kd.macc.faf.helper.OrgHelper;

public class FAFAnalysisModelEdit extends FAFAnalysisModelOperationPlugin implements BeforeF7SelectListener {
    /**
     * Entry keys shared with other classes; the dimension entry carries the necessity codes that
     * refreshAccountTable and refreshLock read.
     */
    public static final String ENTRY_DIMENSION = "dimension_entry";
    public static final String ENTRY_MEASURE = "measure_entry";

    private static final Log logger = LogFactory.getLog(FAFAnalysisModelEdit.class);

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        Object source = e.getSource();

        if (source instanceof FormShowParameter) {
            FormShowParameter showParameter = (FormShowParameter) source;
            if (!OrgHelper.checkPermission(showParameter, "pa_anasystemsetting")) {
                e.setCancel(true);
                e.setCancelMessage(OrgHelper.getCancelFormMessage(showParameter, "pa_anasystemsetting"));
            }
        }
    }

    /**
     * True only for models whose version is "1" and whose "faf" app parameter "multidbtype", read
     * for the root org, parses as true; a missing parameter becomes the text "null" and so yields
     * false.
     */
    private boolean enableMultiDB() {
        if (!Objects.equals("1", getModel().getValue("version"))) {
            return false;
        }
        AppInfo appInfo = AppMetadataCache.getAppInfo("faf");
        AppParam appParam = new AppParam(appInfo.getId(), OrgUnitServiceHelper.getRootOrgId());
        Object multidbtype = SystemParamServiceHelper.loadAppParameterFromCache(appParam, "multidbtype");
        return Boolean.parseBoolean(String.valueOf(multidbtype));
    }

    /**
     * Rebuilds the read-only table number and name shown on the form from the current data entity;
     * called on bind and whenever databasetype changes.
     */
    private void changeTableNumber() {
        ModelBusinessDynamic dynamic = ModelBusinessDynamic.create(this.getModel().getDataEntity());
        this.getModel().setValue("tablenumberview", dynamic.getTableNumberView());
        this.getModel().setValue("tablenameview", dynamic.getTableNameView());
    }

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        addItemClickListeners("dim_advcontool", "measure_advcontool", "tbmain");
        addClickListeners("field_name", "measure_fieldname");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IFormView view = this.getView();
        Long anaSystemId = (Long) view.getFormShowParameter().getCustomParam("analysis_system");
        if (anaSystemId != null && anaSystemId != 0) {
            this.getModel().setValue("analysis_system", anaSystemId);
        }
        getModel().setValue("marks", ModelMarks.defaultMarks());
        getModel().setValue("version", ModelVersionEnum.new_version.getCodeStr());
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.getView().setEnable(enableMultiDB(), "databasetype");
        this.changeTableNumber();

        refreshAccountTable();
        this.getModel().setDataChanged(false);
        refreshLock();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataModel model = this.getModel();
        String changeName = e.getProperty().getName();
        switch (changeName) {
            // Changing the analysis system invalidates every chosen dimension and measure, so both
            // entries and the F7 holder fields are cleared.
            case "analysis_system":
                model.deleteEntryData("dimension_entry");
                model.deleteEntryData("measure_entry");
                model.setValue("dim_mulbase", null);
                model.setValue("measure_mulbase", null);
                break;
            case "necessity_dim":
                //必填的维度唯一
                ChangeData changeSet = e.getChangeSet()[0];
                // beginInit keeps the clearing setValue calls below from firing propertyChanged
                // again. For example, if row 2 is set to code "1" and row 0 already holds "1", row
                // 0 is cleared and row 2 keeps it.
                model.beginInit();
                int rowIndex = changeSet.getRowIndex();
                String newValue = changeSet.getNewValue().toString();
                int entryRowCount = model.getEntryRowCount(FAFAnalysisModelEdit.ENTRY_DIMENSION);
                Object value;
                for (int i = 0; i < entryRowCount; i++) {
                    if (rowIndex != i) {
                        value = model.getValue("necessity_dim", i);
                        if (newValue.equals(value)) {
                            model.setValue("necessity_dim", null, i);
                        }
                    }
                }
                model.endInit();
                this.getView().updateView(FAFAnalysisModelEdit.ENTRY_DIMENSION);

                // The period and account necessity rows feed the header period type and account
                // table, so they are recomputed after every necessity change.
                refreshAccountTable();

                this.refreshLock();
                break;

            case "databasetype":
                this.changeTableNumber();
                break;
            case "field_name":
                // Clearing the displayed field names also clears the hidden comma-joined field
                // numbers, so the popup does not preselect stale fields.
                if (e.getChangeSet() != null && StringUtils.isBlank(e.getChangeSet()[0].getNewValue())) {
                    model.setValue("field_number_tag", null);
                }
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        if ("deleteentry_dim".equals(formOperate.getOperateKey())) {
            args.setCancel(this.cancelDeleteEntry(FAFAnalysisModelEdit.ENTRY_DIMENSION, "dimension"));
        } else if ("deleteentry_measure".equals(formOperate.getOperateKey())) {
            args.setCancel(this.cancelDeleteEntry(FAFAnalysisModelEdit.ENTRY_MEASURE, "measure"));
        } else if ("droplog".equals(formOperate.getOperateKey())) {
            // 清除后台记录前校验
            Long id = (Long) this.getModel().getValue("id");
            // An id of 0 means the model has never been saved, so there are no records to clear.
            if (id == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请先保存分析模型。", "FAFAnalysisModelEdit_12", "macc-faf-formplugin"));
                args.setCancel(true);
            } else if (StringUtils.isNotBlank((Object) this.getModel().getValue("tablenumberview"))) {
                this.getView().showTipNotification(ResManager.loadKDString("已创建数据表的分析模型不允许清除后台记录。", "FAFAnalysisModelEdit_37", "macc-faf-formplugin"));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        if ("save".equals(operateKey) && operationResult.isSuccess()) {
            FAFAnalysisSystemConfigEdit.refreshParentPageAfterSave(this.getView());
        } else if ("deleteentry_dim".equals(operateKey)) {
            this.refreshLock();
        } else if ("droplog".equals(operateKey)) {
            FormShowParameter fsp = new FormShowParameter();
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            fsp.setFormId("faf_droprecord");
            fsp.setCaption(ResManager.loadKDString("选择需要清除的后台记录", "FAFAnalysisModelEdit_38", "macc-faf-formplugin"));
            // The dialog receives the model id and a never-null name, and its close callback
            // "droplog" is handled in closedCallBack.
            fsp.setCustomParam("analysisModelId", this.getModel().getValue("id"));
            fsp.setCustomParam("analysisModelName", this.getModel().getValue("name") == null ? "" : this.getModel().getValue("name").toString());
            fsp.setCloseCallBack(new CloseCallBack(this, "droplog"));
            this.getView().showForm(fsp);
        }
    }

    /**
     * Returns true to cancel the deletion. It checks the selected rows only when the model is
     * referenced, as cached by refreshLock, or when either table number is set. Rows without a
     * saved primary key can always be deleted, and only the first blocked row is reported.
     */
    private boolean cancelDeleteEntry(String entryKey, String keyfield) {

        if ("true".equals(this.getPageCache().get("reference"))) {
            EntryGrid entryGrid = (EntryGrid) this.getControl(entryKey);
            int[] selectRows = entryGrid.getSelectRows();

            for (int selectRow : selectRows) {
                Object pkValue = this.getModel().getEntryRowEntity(entryKey, selectRow).getPkValue();
                if (FAFUtils.idNotNull(pkValue)) {
                    DynamicObject dynamicObject = this.getModel().getEntryRowEntity(entryKey, selectRow).getDynamicObject(keyfield);
                    // The row number shown is one-based, so selected index 0 appears as row 1.
                    this.getView().showTipNotification(String.format(ResManager.loadKDString(
                            "由于分析模型存在引用，第%1$s行“%2$s”已保存，不可删除，请重新选择。",
                            "FAFAnalysisModelEdit_34", "macc-faf-formplugin"),
                            selectRow + 1, dynamicObject.getString("name")));
                    return true;
                }
            }
        } else if (StringUtils.isNotBlank((Object) this.getModel().getValue("tablenumber")) || StringUtils.isNotBlank((Object) this.getModel().getValue("tablenumberck"))) {
            EntryGrid entryGrid = (EntryGrid) this.getControl(entryKey);
            int[] selectRows = entryGrid.getSelectRows();

            for (int selectRow : selectRows) {
                Object pkValue = this.getModel().getEntryRowEntity(entryKey, selectRow).getPkValue();
                if (FAFUtils.idNotNull(pkValue)) {
                    DynamicObject dynamicObject = this.getModel().getEntryRowEntity(entryKey, selectRow).getDynamicObject(keyfield);
                    this.getView().showTipNotification(String.format(ResManager.loadKDString(
                            "第%1$s行“%2$s”已创建对应的数据表字段，不可删除，请重新选择。",
                            "FAFAnalysisModelEdit_35", "macc-faf-formplugin"),
                            selectRow + 1, dynamicObject.getString("name")));
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {

        String key = evt.getItemKey();
        switch (key) {
            case "add_dim":
                this.clickF7("dim_mulbase");
                break;
            case "add_measure":
                this.clickF7("measure_mulbase");
                break;

            case "viewdata":
                showViewData();
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        IDataModel model = this.getModel();
        String key = ((Control) evt.getSource()).getKey();
        if (key.equals("field_name")) {
            int dimensionEntryIndex = model.getEntryCurrentRowIndex(ENTRY_DIMENSION);
            // Builds a field number to field name map from the dimension's own field entries. A
            // repeated number keeps the last name, and an empty list passes null to the popup.
            DynamicObjectCollection dynamicObjects = ((DynamicObject) model.getValue("dimension", dimensionEntryIndex)).getDynamicObjectCollection("dimensionentryentity");
            Map<String, String> availableField = null;
            if (!dynamicObjects.isEmpty()) {
                availableField = new HashMap<>(dynamicObjects.size());
                String name;
                String fieldNumber;
                for (DynamicObject dynObject : dynamicObjects) {
                    fieldNumber = dynObject.getString("fieldnumber");
                    name = dynObject.getString("fieldname");
                    availableField.put(fieldNumber, name);
                }
            }
            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId("pa_fieldselectpopup");
            parameter.setCaption(ResManager.loadKDString("请选择字段", "FAFAnalysisModelEdit_8", "macc-faf-formplugin"));
            parameter.setCustomParam("had_selectField", model.getValue("field_number_tag", dimensionEntryIndex));
            parameter.setCustomParam("param_available_field", availableField);
            parameter.setCloseCallBack(new CloseCallBack(this, "dim_fieldselect_popup_callback"));
            this.getView().showForm(parameter);
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);

        try {
            Object returnData = event.getReturnData();
            if (returnData == null) {
                return;
            }
            String actionId = event.getActionId();
            switch (actionId) {
                case "dim_fieldselect_popup_callback":
                    // The keys and values of the same map are joined separately. Because both are
                    // iterated in the same order, the i-th field number in field_number_tag
                    // matches the i-th name in field_name.
                    Map<String, String> selectFields = (Map) FAFUtils.cast(event.getReturnData());
                    int dimensionEntryIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_DIMENSION);
                    DynamicObjectCollection dimEntry = this.getModel().getEntryEntity(ENTRY_DIMENSION);
                    DynamicObject entry = (DynamicObject) dimEntry.get(dimensionEntryIndex);
                    entry.set("field_name", StringUtils.join(selectFields.values().toArray(new String[0]), ','));
                    entry.set("field_number_tag", StringUtils.join(selectFields.keySet().toArray(new String[0]), ','));
                    this.getView().updateView(ENTRY_DIMENSION);
                    break;
                // The action id equals the F7 property name because beforeF7Select registered the
                // callback with that name.
                case "dim_mulbase":
                    ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection) FAFUtils.cast(returnData);
                    ModelFieldsValidator validator = new ModelFieldsValidator(this.getModel().getValue("analysis_system_id"));
                    validator.setDimensionEntry(this.getModel().getEntryEntity(FAFAnalysisModelEdit.ENTRY_DIMENSION));
                    validator.setMeasureEntry(this.getModel().getEntryEntity(FAFAnalysisModelEdit.ENTRY_MEASURE));
                    // The validator is given both current entries so that getAddDynamic can return
                    // the selected dimensions to add, keyed by primary key.
                    validator.setDimensions(Arrays.asList(listSelectedRows.getPrimaryKeyValues()), true);
                    this.getModel().beginInit();
                    this.addDimensionEntryBySelect(validator.getAddDynamic());

                    // New dimensions may carry the period or account necessity, so the derived
                    // header fields and cell locks are refreshed.
                    this.refreshAccountTable();

                    this.refreshLock();
                    break;
                case "measure_mulbase":
                    ListSelectedRowCollection listSelectedRows1 = (ListSelectedRowCollection) FAFUtils.cast(returnData);

                    ModelFieldsValidator validator1 = new ModelFieldsValidator(this.getModel().getValue("analysis_system_id"));
                    validator1.setDimensionEntry(this.getModel().getEntryEntity(FAFAnalysisModelEdit.ENTRY_DIMENSION));
                    validator1.setMeasureEntry(this.getModel().getEntryEntity(FAFAnalysisModelEdit.ENTRY_MEASURE));
                    // Here the measure rows are created from every selected primary key, one new
                    // row per key with only the measure field filled, as one batch inside an init
                    // block.
                    validator1.setMeasures(Arrays.asList(listSelectedRows1.getPrimaryKeyValues()), true);

                    this.getModel().beginInit();

                    TableValueSetter tvs = new TableValueSetter();
                    tvs.addField("measure");
                    for (Object primaryKey : listSelectedRows1.getPrimaryKeyValues()) {
                        tvs.addRow(new Object[]{primaryKey});
                    }
                    ((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow(FAFAnalysisModelEdit.ENTRY_MEASURE, tvs);
                    this.getModel().endInit();
                    this.getView().updateView(ENTRY_MEASURE);
                    break;
                case "droplog":
                    if ("success".equals(returnData)) {
                        this.getView().showSuccessNotification(ResManager.loadKDString("清除成功。", "FAFAnalysisModelEdit_39", "macc-faf-formplugin"));
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            ViewHelper.showNotification(this.getView(), "", ex);
        }
    }

    /**
     * Adds one dimension row per map entry. System-default dimensions are inserted at the top and
     * get a necessity code: "0" for org, "1" for period, "2" for any other default. Others are
     * appended. It then sets cell enablement by dimension type and fills a default field name for
     * every row.
     */
    private void addDimensionEntryBySelect(Map<Object, DynamicObject> dynamicObjectMap) {
        Map<Object, String> defaultDimensionPrimaryKeyMap = new HashMap<>(3);

        String number;
        for (Map.Entry<Object, DynamicObject> entry : dynamicObjectMap.entrySet()) {
            if (entry.getValue().getBoolean("isdefault")) {
                number = entry.getValue().getString("number");
                if ("org".equals(number)) {
                    defaultDimensionPrimaryKeyMap.put(entry.getKey(), "0");
                } else if ("period".equals(number)) {
                    defaultDimensionPrimaryKeyMap.put(entry.getKey(), "1");
                } else {
                    defaultDimensionPrimaryKeyMap.put(entry.getKey(), "2");
                }
            }
        }
        // Necessity codes already used before this batch are collected so that an added default
        // dimension does not take a code another row holds, keeping each code unique as
        // propertyChanged does.
        Set<String> existNecessity = new HashSet<>(3);
        int rowCount = this.getModel().getEntryRowCount(FAFAnalysisModelEdit.ENTRY_DIMENSION);
        Object value;
        for (int i = 0; i < rowCount; i++) {
            value = this.getModel().getValue("necessity_dim", i);
            if (value != null) {
                existNecessity.add(value.toString());
            }
        }

        this.getModel().beginInit();
        for (Object primaryKey : dynamicObjectMap.keySet()) {
            String necessity;
            int entryRow;
            if ((necessity = defaultDimensionPrimaryKeyMap.get(primaryKey)) != null) {
                // Each default is inserted at index 0, so when org and then period are processed,
                // period ends up above org.
                entryRow = this.getModel().insertEntryRow(FAFAnalysisModelEdit.ENTRY_DIMENSION, 0);
            } else {
                entryRow = this.getModel().createNewEntryRow(FAFAnalysisModelEdit.ENTRY_DIMENSION);
            }

            this.getModel().setValue("dimension", primaryKey, entryRow);
            if (necessity != null && !existNecessity.contains(necessity)) {
                this.getModel().setValue("necessity_dim", necessity, entryRow);
            }
        }
        // This pass covers all rows, existing and new. OTHER and DENUMS dimensions lock both
        // cells, ASSISTANTDATA locks the necessity cell, and DATE locks the field-name cell.
        rowCount = this.getModel().getEntryRowCount(FAFAnalysisModelEdit.ENTRY_DIMENSION);
        int i;
        String name = ResManager.loadKDString("名称", "FAFAnalysisModelEdit_9", "macc-faf-formplugin");
        for (i = 0; i < rowCount; i++) {
            DimensionTypeEnum dimensionType = DimensionTypeEnum.getEnum(((DynamicObject) this.getModel().getValue("dimension", i)).get("dimensiontype").toString());
            if (DimensionTypeEnum.OTHER != dimensionType && DimensionTypeEnum.DENUMS != dimensionType) {
                if (DimensionTypeEnum.ASSISTANTDATA == dimensionType) {
                    this.getView().setEnable(Boolean.FALSE, i, "necessity_dim");
                } else if (DimensionTypeEnum.DATE == dimensionType) {
                    this.getView().setEnable(Boolean.FALSE, i, "field_name");
                }
            } else {
                this.getView().setEnable(Boolean.FALSE, i, "field_name", "necessity_dim");
            }
            // When no field is chosen yet, the row defaults to the field numbered "name", but only
            // if its field name equals the localized "名称" label loaded above.
            if (this.getModel().getValue("field_name", i) == null || StringUtils.isEmpty(this.getModel().getValue("field_name", i).toString())) {
                DynamicObjectCollection dimensions = ((DynamicObject) this.getModel().getValue("dimension", i)).getDynamicObjectCollection("dimensionentryentity");
                for (DynamicObject dim : dimensions) {
                    if ("name".equals(dim.getString("fieldnumber")) && name.equals(dim.getString("fieldname"))) {
                        this.getModel().setValue("field_name", name, i);
                        this.getModel().setValue("field_number_tag", "name", i);
                    }
                }
            }
        }

        this.getModel().endInit();

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        try {
            String key = e.getProperty().getName();
            if (key.equals("dim_mulbase")) {
                if (e.getFormShowParameter() instanceof ListShowParameter) {
                    ModelFieldsValidator validator = new ModelFieldsValidator(this.getModel().getValue("analysis_system_id"));
                    validator.setDimensionEntry(this.getModel().getEntryEntity(FAFAnalysisModelEdit.ENTRY_DIMENSION));
                    validator.setMeasureEntry(this.getModel().getEntryEntity(FAFAnalysisModelEdit.ENTRY_MEASURE));
                    ListShowParameter lsp = (ListShowParameter) e.getFormShowParameter();
                    lsp.getListFilterParameter().getQFilters().addAll(validator.getDimensionQFilters());
                    CloseCallBack closeCallBack = new CloseCallBack(this, e.getProperty().getName());
                    e.getFormShowParameter().setCloseCallBack(closeCallBack);
                }
            } else if (key.equals("measure_mulbase")) {

                if (e.getFormShowParameter() instanceof ListShowParameter) {
                    ModelFieldsValidator validator = new ModelFieldsValidator(this.getModel().getValue("analysis_system_id"));
                    validator.setDimensionEntry(this.getModel().getEntryEntity(FAFAnalysisModelEdit.ENTRY_DIMENSION));
                    validator.setMeasureEntry(this.getModel().getEntryEntity(FAFAnalysisModelEdit.ENTRY_MEASURE));
                    ListShowParameter lsp = (ListShowParameter) e.getFormShowParameter();
                    lsp.getListFilterParameter().getQFilters().addAll(validator.getMeasureQFilters());

                    CloseCallBack closeCallBack = new CloseCallBack(this, e.getProperty().getName());
                    e.getFormShowParameter().setCloseCallBack(closeCallBack);
                }
            }
        } catch (Exception ex) {
            ViewHelper.showNotification(this.getView(), "", ex);
        }
    }

    /**
     * Requires a saved model (pk greater than 0). validToUse signals an unusable model with
     * KDBizException, which is shown as a tip; any other failure is logged and shown as an error.
     */
    private void showViewData() {
        Long analysisModelId = (Long) getModel().getDataEntity().getPkValue();
        if (analysisModelId > 0) {
            try {
                ModelBusinessDynamic businessDynamic = ModelBusinessDynamic.create(getModel().getDataEntity(false));
                businessDynamic.validToUse();
                Long analysisSystemId = (Long) getModel().getValue("analysis_system_id");
                FAFDataQueryReviewFormPluginDTO formDTO = new FAFDataQueryReviewFormPluginDTO(analysisSystemId, analysisModelId);
                FAFDataQueryReviewFormPlugin.showForm(this, formDTO);
            } catch (KDBizException ex) {
                getView().showTipNotification(ex.getMessage());
            } catch (Exception ex) {
                logger.error("[faf]edit,model", ex);
                getView().showErrorNotification(ex.getMessage());
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请先保存分析模型。", "FAFAnalysisModelEdit_12", "macc-faf-formplugin"));
        }
    }

    /**
     * Opens the given F7 only when an analysis system is chosen, since the F7 filters depend on
     * it. The listener is attached before the programmatic click so that beforeF7Select runs for
     * this opening.
     */
    private void clickF7(String key) {

        Object analysisSystem = this.getModel().getValue("analysis_system");
        if (analysisSystem instanceof DynamicObject) {
            BasedataEdit edit = this.getControl(key);
            edit.addBeforeF7SelectListener(this);
            edit.click();
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择“分析体系”。", "FAFAnalysisModelEdit_36", "macc-faf-formplugin"));
        }
    }

    /*按照维度的期间维度、科目维度自动带入期间类型、科目表*/
    private void refreshAccountTable() {
        DynamicObjectCollection collection = this.getModel().getEntryEntity(FAFAnalysisModelEdit.ENTRY_DIMENSION);

        // Both derived values are cleared first, so removing the period or account row also
        // empties them. When several rows match, the last one in entry order wins.
        this.getModel().setValue("periodtype", null);
        this.getModel().setValue("accounttable", null);

        for (DynamicObject dyn : collection) {
            DynamicObject dimension = dyn.getDynamicObject("dimension");
            String necessity = dyn.getString("necessity_dim");
            if (DimensionNecessityEnum.PERIOD.getCode().equals(necessity)) {
                // Only a period dimension grouped by bd_period_type supplies a period type; any
                // other period grouping leaves it empty.
                if ("bd_period_type".equals(dimension.getString("grouptype"))) {
                    this.getModel().setValue("periodtype", dimension.get("group_id"));

                }
            } else if (DimensionNecessityEnum.ACCOUNT.getCode().equals(necessity)) {
                // Account dimensions sourced from pa_account or bd_accountview supply both the
                // class type and the account table. Any other source sets the class type to
                // bd_accounttable and leaves accounttable null.
                if (StringUtils.equals(dimension.getString("dimensionsource_id"), "pa_account") || StringUtils.equals(dimension.getString("dimensionsource_id"), "bd_accountview")) {
                    this.getModel().setValue("itemclasstypefield", dimension.getString("grouptype"));
                    this.getModel().setValue("accounttable", dimension.get("group_id"));
                } else {
                    this.getModel().setValue("itemclasstypefield", "bd_accounttable");
                }
            }
        }
        this.getView().updateView("fs_baseinfo");
    }

    /**
     * Checks references only for a saved model (id not 0). If the model is referenced, it locks
     * the header keys and every necessity cell and stores "reference" = "true" in the page cache;
     * nothing shown here resets that flag. It then sets each row's field-name and necessity cells
     * by dimension type.
     */
    private void refreshLock() {
        DynamicObjectCollection collection = this.getModel().getEntryEntity(FAFAnalysisModelEdit.ENTRY_DIMENSION);
        Long id = (Long) this.getModel().getValue("id");
        if (id != 0) {
            if (BaseDataRefrenceHelper.isRefrenced(this.getView().getEntityId(), id)) {
                //变量存入缓存
                this.getView().setEnable(Boolean.FALSE, "number", "analysis_system", "periodtype", "accounttable");
                this.getView().setEnable(Boolean.FALSE, -1, "necessity_dim");
                this.getPageCache().put("reference", "true");
            }
        }

        boolean referenced = "true".equals(this.getPageCache().get("reference"));
        for (int i = 0; i < collection.size(); i++) {
            String dimensionType = ((DynamicObject) collection.get(i)).getString("dimension.dimensiontype");
            // DATABASE-scene dimensions always allow field selection, and their necessity stays
            // editable unless the model is referenced. Among the rest, only DATE keeps an editable
            // necessity and only ASSISTANTDATA keeps field selection.
            if (FAFDimensionTypeEnum.DATABASE.eqScene(dimensionType)) {
                this.getView().setEnable(Boolean.TRUE, i, "field_name");
                this.getView().setEnable(!referenced, i, "necessity_dim");
            } else {
                if (FAFDimensionTypeEnum.DATE.eq(dimensionType)) {
                    this.getView().setEnable(!referenced, i, "necessity_dim");
                } else {
                    this.getView().setEnable(Boolean.FALSE, i, "necessity_dim");
                }
                if (FAFDimensionTypeEnum.ASSISTANTDATA.eq(dimensionType)) {
                    this.getView().setEnable(Boolean.TRUE, i, "field_name");
                } else {
                    this.getView().setEnable(Boolean.FALSE, i, "field_name");
                }
            }
        }
        this.getView().updateView(FAFAnalysisModelEdit.ENTRY_DIMENSION);
    }

}
