/*
 * Drives the edit form of a data sync schema, which maps an analysis model's dimensions and
 * measures onto the fields of a data source. Picking the analysis system, then the analysis model,
 * then the data source works as a cascade: each change clears the choices below it, and a valid
 * model and data source pair rebuilds both mapping entries with matched fields and fresh combo
 * items. Clicks on entry text fields open selection or condition dialogs, and their results come
 * back through closedCallBackSafe, keyed by action id, into the focused entry row. After loading,
 * copying or editing, refreshEntrySetting recomputes column visibility and row enablement from the
 * select types in use. Sync schema helpers are built anew from the form's data entity on each
 * call, and the page cache holds only the field-node JSON.
 */
package kd.macc.faf.system;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.CRValByConditions;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.macc.faf.absplugin.SafeAbstractFormPlugin;
import kd.macc.faf.common.FAFUtils;
import kd.macc.faf.datasource.dynamic.DataSource;
import kd.macc.faf.datasync.BusinessDynamicObjectFactory;
import kd.macc.faf.datasync.DataSyncBusinessHelper;
import kd.macc.faf.datasync.exec.data.DataSyncDimension;
import kd.macc.faf.datasync.exec.data.DataSyncModel;
import kd.macc.faf.datasync.exec.data.DataSyncSchema;
import kd.macc.faf.datasync.exec.impl.EntitySyncSchema;
import kd.macc.faf.designer.FAFNonBaseDataSelectFormPlugin;
import kd.macc.faf.designer.FAFSelectFieldDialogPlugin;
import kd.macc.faf.designer.ModelBusinessServiceHelper;
import kd.macc.faf.designer.field.DefaultCombo;
import kd.macc.faf.designer.field.DefaultDate;
import kd.macc.faf.designer.field.DefaultField;
import kd.macc.faf.designer.field.DefaultText;
import kd.macc.faf.dialog.SyncDataConditionDialogPlugin;
import kd.macc.faf.dto.ChangeDataDTO;
import kd.macc.faf.dto.TagTextFiledData;
import kd.macc.faf.enums.DataSourceTypeEnum;
import kd.macc.faf.enums.DimensionSelectTypeEnum;
import kd.macc.faf.enums.FAFDimensionTypeEnum;
import kd.macc.faf.enums.SelectTypeEnum;
import kd.macc.faf.helper.FAFAnasystemSettingHelper;
import kd.macc.faf.helper.FAFDataSourceConfigHelper;
import kd.macc.faf.helper.OrgHelper;
import kd.macc.faf.util.BaseDataUtil;
import kd.macc.faf.verification.GetValByConditionFormPlugin;

/**
 * @Description 数据同步方案 || 同步对象列表
 */
public class FAFSyncDataSchemaEdit extends SafeAbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Used only by validateAnaModelAndDataSource, which logs a rejected model and data source pair
     * at info level before showing the exception's message.
     */
    private static final Log logger = LogFactory.getLog(FAFSyncDataSchemaEdit.class);

    // 页面缓存key
    private static final String PAGE_FIELDNODE = "fieldnode";

    // ====================控件====================
    // <字段>
    // 体系
    private static final String FIELD_SYSTEM = "model";

    // 分析模型
    private static final String FIELD_MODEL = "analysismodel";

    // 数据源
    private static final String FIELD_DATASOURCE = "datasource";

    // <维度分录>
    // *数据源维度(名称)
    private static final String ENTRY_F_DIMENSIONFIELD_NAME = "dimensionfieldname";
    // *数据源维度
    private static final String ENTRY_F_DIMENSIONFIELD = "dimensionfield";

    // *默认值(名称)
    private static final String ENTRY_F_DIM_DEFAULT_VALUE_NAME = "dimdefaultvaluename";
    // *默认值
    private static final String ENTRY_F_DIM_DEFAULT_VALUE = "dimdefaultvalue";

    // <维度分录>
    private static final String ENTRY_DIMENSION = "dimensionmapentry";

    // 取值条件
    private static final String ENTRY_F_DIMCONDITIONDESC = "dimconditiondesc";

    // 取值条件(隐藏字段)
    private static final String ENTRY_F_DIMCONDITIONVAL = "dimconditionval_tag";

    // <度量分录>
    private static final String ENTRY_MEASURE = "measuremapentry";

    // <度量分录>
    private static final String ENTRY_F_DIMMEASURE_FIELDNAME = "dimmeasurefieldname";

    // <度量分录>
    private static final String ENTRY_F_COL2ROWTXT = "col2rowtxt";

    /**
     * Measure-entry text that shows the description of a value-by-condition filter. Its serialized
     * conditions go in the hidden condition_tag field, which the column-to-row dialog also writes
     * through ENTRY_F_COL2ROWTXT.
     */
    private static final String ENTRY_F_CONDITION_TXT ="conditiondesc";

    // ====================操作id====================
    // 数据源维度字段选择
    private static final String ACTION_SET_SOURCE_DIMENSIONFIELD = "setsourcedimensionfield";
    // 数据源度量字段选择
    private static final String ACTION_SET_SOURCE_MEASUREFIELD = "setsourcemeasurefield";
    // 设置取值过滤
    private static final String ACTION_SET_MEASURECONDITION = "measurecondition";

    /**
     * Callback id for SyncDataConditionDialogPlugin. The dialog returns a TagTextFiledData, which
     * fills the condition text and its hidden value on the dimension entry.
     */
    private static final String ACTIONID_SET_VALUE_BYDIALOG = "actionid_set_value_by_dialog";

    /**
     * Stops the form from opening when OrgHelper's permission check against the
     * pa_anasystemsetting entity fails, and shows the message OrgHelper builds. A source that is
     * not a FormShowParameter is not checked here.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        Object source = e.getSource();
        if (source instanceof FormShowParameter) {
            FormShowParameter showParameter = (FormShowParameter)source;
            if (!OrgHelper.checkPermission(showParameter, "pa_anasystemsetting")) {
                e.setCancel(true);
                e.setCancelMessage(OrgHelper.getCancelFormMessage(showParameter, "pa_anasystemsetting"));
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // Routes clicks to clickSafe. The two literals are the same keys as
        // ENTRY_F_DIMENSIONFIELD_NAME and ENTRY_F_DIM_DEFAULT_VALUE_NAME.
        this.addClickListeners("dimensionfieldname", "dimdefaultvaluename", ENTRY_F_DIMMEASURE_FIELDNAME);
        this.addClickListeners(ENTRY_F_DIMCONDITIONDESC);
        this.addClickListeners(ENTRY_F_CONDITION_TXT, ENTRY_F_COL2ROWTXT);
        // Toolbar item clicks go to itemClickSafe, which acts only on the automatch item.
        this.addItemClickListeners("advcontoolbarap");

        // All three F7 fields share this plugin as their listener, and beforeF7Select tells them
        // apart by control key.
        BasedataEdit analysisModel = this.getControl(FIELD_MODEL);
        analysisModel.addBeforeF7SelectListener(this);

        BasedataEdit dataSource = this.getControl(FIELD_DATASOURCE);
        dataSource.addBeforeF7SelectListener(this);

        BasedataEdit mappingRelation = this.getControl("mappingrelationship");
        mappingRelation.addBeforeF7SelectListener(this);
    }

    /**
     * Narrows each F7 list to values consistent with the choices above it: models of the selected
     * system, data sources that match the selected model, and mapping relations that match the
     * row's dimension. If the choice above is empty, the lookup is cancelled with a tip.
     */
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String key = ((BasedataEdit)event.getSource()).getKey();

        if (FIELD_MODEL.equals(key)) {
            Object analysisSystem = this.getModel().getValue(FIELD_SYSTEM);
            if (analysisSystem == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择分析体系。",
                    "FAFSyncDataSchemaEdit_1",
                    "macc-faf-formplugin",
                    new Object[0]));
                event.setCancel(true);
                return;
            }
            ListShowParameter lsp = (ListShowParameter)event.getFormShowParameter();
            // The model list filter is built from the id of the selected analysis system, so only
            // models belonging to that system can be picked.
            QFilter filter = ModelBusinessServiceHelper.getAllModelQFilter(((DynamicObject)analysisSystem).get("id"));
            lsp.getListFilterParameter().setFilter(filter);
        } else if (FIELD_DATASOURCE.equals(key)) {
            DynamicObject analysisModel = (DynamicObject)this.getModel().getValue(FIELD_MODEL);
            if (analysisModel == null) {
                this.getView()
                    .showTipNotification(ResManager.loadKDString("请先选择分析模型。",
                        "FAFSyncDataSchemaEdit_2",
                        "macc-faf-formplugin",
                        new Object[0]));
                event.setCancel(true);
                return;
            }
            DataSyncModel dataSyncModel = BusinessDynamicObjectFactory.createDataSyncModel(analysisModel.getPkValue());
            // The EntitySyncSchema wraps the current form entity together with the chosen model,
            // and its matchDataSources filter decides which data sources appear. This is why a
            // data source cannot be picked before a model.
            EntitySyncSchema syncSchema = new EntitySyncSchema(this.getModel().getDataEntity(), dataSyncModel, null);
            QFilter qFilter = syncSchema.matchDataSources();
            ListShowParameter lsp = (ListShowParameter)event.getFormShowParameter();
            lsp.getListFilterParameter().setFilter(qFilter);
        } else if ("mappingrelationship".equals(key)) {
            int row = event.getRow();
            // The event row is the dimension-entry row whose F7 was opened. Its dimension id
            // drives matchMapping, and single select is set because a row holds one mapping
            // relationship.
            Long dimensionPkvalue = (Long)this.getModel().getValue("dimension_id", row);
            DataSyncSchema<? extends DataSource> syncSchema = BusinessDynamicObjectFactory.createDataSyncSchema(this.getModel().getDataEntity(true));
            Set<Long> mappingIds = syncSchema.matchMapping(dimensionPkvalue);
            ListShowParameter lsp = (ListShowParameter)event.getFormShowParameter();
            lsp.getListFilterParameter().setFilter(new QFilter("id", "in", mappingIds));
            lsp.setMultiSelect(false);
        }
    }

    /**
     * When the form is opened with a positive anaSystemId custom parameter, the system is preset
     * and locked, and bizapp takes the modulerange of that system's settings. Without the
     * parameter, a new schema starts blank.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 传入分析体系参数时，填充并锁定分析体系
        Long anaSystemId = (Long)this.getView().getFormShowParameter().getCustomParam("anaSystemId");
        if (anaSystemId != null && anaSystemId > 0) {
            this.getModel().setValue(FIELD_SYSTEM, anaSystemId);
            this.getView().setEnable(Boolean.FALSE, FIELD_SYSTEM);

            // 适用范围
            DynamicObject allPropertyModel = FAFAnasystemSettingHelper.getAnasystemSettingById(anaSystemId);
            // Sets bizapp the same way changeModel does for a system the user picks, so both paths
            // leave bizapp in step with the system.
            this.getModel().setValue("bizapp", allPropertyModel.getDynamicObject("modulerange"));
        }
    }

    /**
     * Adds rows for any model dimensions and measures missing from the saved schema, fills display
     * names and combo items, and applies visibility. The dirty flag is then cleared, so this
     * fill-in is not reported as an unsaved user edit.
     */
    @Override
    public void afterLoadData(EventObject e) {
        initDimensinMeasureEntryRow();
        resetEntryMeasureSelectSetting();
        this.refreshEntrySetting();
        this.getModel().setDataChanged(false);
    }

    /**
     * Runs the same fill-in as afterLoadData for copied data, but leaves the data-changed flag as
     * it is.
     */
    @Override
    public void afterCopyData(EventObject e) {
        initDimensinMeasureEntryRow();
        resetEntryMeasureSelectSetting();
        this.refreshEntrySetting();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // The parent page is refreshed only after a save that succeeded. Failed saves and other
        // operations leave it alone.
        if ("save".equals(operateKey) && operationResult.isSuccess()) {
            FAFAnalysisSystemConfigEdit.refreshParentPageAfterSave(this.getView());
        }
    }

    /**
     * Only the first entry of the change set is read, so each branch acts on a single changed
     * value. Entry-field branches without a row index act on the entry's focused row.
     */
    @Override
    public void propertyChangedSafe(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        switch (propertyName) {
            // Changing the analysis system clears the model, the data source and both mapping
            // entries, then sets bizapp again from the new system.
            case FIELD_SYSTEM: {
                DynamicObject model = (DynamicObject)changeData.getNewValue();
                changeModel(model);
                break;
            }
            case FIELD_MODEL: {
                // 重置数据源值
                this.getModel().setValue(FIELD_DATASOURCE, null);
                break;
            }
            case FIELD_DATASOURCE: {
                // A valid pair rebuilds both entries. validateAnaModelAndDataSource also returns
                // true when either value is empty, so clearing the data source deletes all entry
                // rows.
                if (validateAnaModelAndDataSource()) {
                    this.resetDimensionAndMeasureEntry();
                } else {
                    // The old value is restored between beginInit and endInit, so the restore is
                    // not handled as a fresh change. updateView then pushes the restored value to
                    // the client.
                    this.getModel().beginInit();
                    this.getModel().setValue(propertyName, changeData.getOldValue());
                    this.getModel().endInit();
                    this.getView().updateView(propertyName);
                }
                break;
            }
            case "dimensionfieldname": {
                // ===============================维度映射处理===============================
                // 清空相关映射字段
                String dimensionFieldName = Objects.toString(changeData.getNewValue(), null);
                // Clearing the source dimension name also clears its stored field key and that
                // row's value condition. Keeping the key without the name would leave a mapping
                // the user can no longer see.
                if (StringUtils.isEmpty(dimensionFieldName)) {
                    int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_DIMENSION);
                    this.getModel().setValue("dimensionfield", null, rowIndex);
                    this.getModel().setValue(ENTRY_F_DIMCONDITIONDESC, null, rowIndex);
                    this.getModel().setValue(ENTRY_F_DIMCONDITIONVAL, null, rowIndex);
                }
                break;
            }
            case "dimensionfield":
            case "measurefield": {
                // 重置取值类型及度量字段下拉项
                resetEntryMeasureSelectSetting();
                break;
            }
            case "selecttype": {
                // ===============================度量联动处理===============================
                // 清空数据源度量
                this.getModel().setValue("condition_tag", null);
                this.getModel().setValue("dimmeasurefield", null);
                this.getModel().setValue(ENTRY_F_DIMMEASURE_FIELDNAME, null);
                this.getModel().setValue(ENTRY_F_COL2ROWTXT, null);
                // 度量取值设置联动
                this.refreshMeasureEntryVisible();
                break;
            }
            case "dimdefaultvaluename": {
                // 同步维度默认值
                this.getModel().setValue(ENTRY_F_DIM_DEFAULT_VALUE, changeData.getNewValue(), this.getModel().getEntryCurrentRowIndex(ENTRY_DIMENSION));
                break;
            }
            case "dimensionselecttype": {
                // ChangeDataDTO supplies the changed row, so the checks and clearing below act on
                // that row rather than on the focused one.
                ChangeDataDTO changeDataDTO = new ChangeDataDTO(e);
                int rowIndex = changeDataDTO.getRowIndex();
                // 设置为列转行时进行校验
                if (Objects.equals(DimensionSelectTypeEnum.COL2ROW.getCode(), changeDataDTO.getNewValue())) {
                    DataSyncModel dataSyncModel = BusinessDynamicObjectFactory.createDataSyncModel(this.getModel().getValue("analysismodel_id"));
                    DynamicObject dimension = (DynamicObject)this.getModel().getValue("dimension", rowIndex);
                    if (dataSyncModel.isOrg(dimension)) {
                        this.getView().showTipNotification(ResManager.loadKDString("目标模型维度为“组织”必要维度时，“取值类型”不可设置为列转行。",
                            "FAFSyncDataSchemaEdit_19",
                            "macc-faf-formplugin",
                            new Object[0]));
                        this.getModel().setValue("dimensionselecttype", "");
                        return;
                    }
                    if (dataSyncModel.isPeriod(dimension)) {
                        this.getView().showTipNotification(ResManager.loadKDString("目标模型维度为“时间/期间”必要维度时，“取值类型”不可设置为列转行。",
                            "FAFSyncDataSchemaEdit_20",
                            "macc-faf-formplugin",
                            new Object[0]));
                        this.getModel().setValue("dimensionselecttype", "");
                        return;
                    }
                    if (FAFDimensionTypeEnum.DATE.eqScene(dimension)) {
                        this.getView().showTipNotification(ResManager.loadKDString("目标模型维度的维度类型为“时间维度”时，“取值类型”不可设置为列转行。",
                            "FAFSyncDataSchemaEdit_21",
                            "macc-faf-formplugin",
                            new Object[0]));
                        this.getModel().setValue("dimensionselecttype", "");
                        return;
                    }

                    // 度量已配置列转行时不可修改
                    if (!this.isEnableCol2Row()) {
                        this.getView().showTipNotification(ResManager.loadKDString("度量已配置列转行转换规则，列转行的目标模型维度不可修改，如需修改，请先清空度量的列转行配置。",
                            "FAFSyncDataSchemaEdit_22",
                            "macc-faf-formplugin",
                            new Object[0]));
                        this.getModel().setValue("dimensionselecttype", "");
                        return;
                    }

                    // 列转行只能配置在一个维度中
                    int entryRowCount = this.getModel().getEntryRowCount(ENTRY_DIMENSION);
                    for (int i = 0; i < entryRowCount; i++) {
                        if (i != rowIndex) {
                            Object type = this.getModel().getValue("dimensionselecttype", i);
                            if (Objects.equals(type, DimensionSelectTypeEnum.COL2ROW.getCode())) {
                                this.getModel().setValue("dimensionselecttype", "", i);
                                return;
                            }
                        }
                    }
                }

                // 清空维度分录相关字段
                this.getModel().setValue("dimensionfield", null, rowIndex);
                this.getModel().setValue("dimensionfieldname", null, rowIndex);
                this.getModel().setValue(ENTRY_F_DIMCONDITIONDESC, null, rowIndex);
                this.getModel().setValue(ENTRY_F_DIMCONDITIONVAL, null, rowIndex);
                // 清空映射关系、默认值
                this.getModel().setValue("mappingrelationship", null, rowIndex);
                this.getModel().setValue(ENTRY_F_DIM_DEFAULT_VALUE, null, rowIndex);
                this.getModel().setValue(ENTRY_F_DIM_DEFAULT_VALUE_NAME, null, rowIndex);

                // Visibility depends on which select types are in use across all rows, so it is
                // recomputed after each type change.
                this.refreshDimensionEntryVisible();

                break;
            }
            case "dimmeasurefieldname": {
                // Clearing the measure field's display name clears its stored key on the focused
                // measure row.
                String dimensionMeasurefieldname = Objects.toString(changeData.getNewValue(), null);
                if (StringUtils.isEmpty(dimensionMeasurefieldname)) {
                    int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_MEASURE);
                    this.getModel().setValue("dimmeasurefield", null, rowIndex);
                }
                break;
            }
            case ENTRY_F_DIMCONDITIONDESC: {
                // 取值条件清空时同步清空隐藏字段
                Object newValue = e.getChangeSet()[0].getNewValue();
                // Blanking the visible condition text also drops the hidden condition value, so
                // the two fields never disagree.
                if (StringUtils.isBlank(newValue)) {
                    int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_DIMENSION);
                    this.getModel().setValue(ENTRY_F_DIMCONDITIONVAL, null, rowIndex);
                }
                break;
            }
            case ENTRY_F_CONDITION_TXT:
            case ENTRY_F_COL2ROWTXT: {

                // 度量转换处理
                // 文本清空时同步清空隐藏条件字段
                Object newValue = e.getChangeSet()[0].getNewValue();
                // Both texts share condition_tag, so blanking either one clears the stored JSON.
                // The dimension entry is refreshed because column-to-row text decides whether the
                // column-to-row row stays editable.
                if (StringUtils.isBlank(newValue)) {
                    int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_MEASURE);
                    this.getModel().setValue("condition_tag", null, rowIndex);
                }

                // 维度分录联动
                this.refreshDimensionEntryVisible();
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public void clickSafe(EventObject evt) {
        // Dispatches each registered text-field click to the dialog that edits that field. Keys
        // not listed here are ignored.
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        switch (key) {
            case ENTRY_F_DIMENSIONFIELD_NAME: {
                this.showSelectSourceDimensionDialog();
                break;
            }
            case ENTRY_F_DIMCONDITIONDESC: {
                this.showDimensionConditionDialog();
                break;
            }
            case ENTRY_F_DIMMEASURE_FIELDNAME: {
                this.showSelectSourceMeasureDialog();
                break;
            }
            case ENTRY_F_CONDITION_TXT: {
                this.showCondition();
                break;
            }
            case ENTRY_F_COL2ROWTXT: {
                this.showCol2RowInput();
                break;
            }
            case ENTRY_F_DIM_DEFAULT_VALUE_NAME: {
                showDefaultValueSelectPage();
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public void itemClickSafe(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Auto match fills only empty source fields on rows whose select type code is "1". The
        // refresh and updateView then show the changed dimension entry.
        if ("automatch".equals(itemKey)) {
            // 维度字段自动匹配
            matchDimensionEntry("autoMatch");
            refreshEntrySetting();
            this.getView().updateView(ENTRY_DIMENSION);
        }
    }

    @Override
    public void closedCallBackSafe(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        // The dialog returns a map of field key to display name, and only its first entry is used.
        // The key becomes the stored field and the value becomes the name. An empty map leaves the
        // row unchanged.
        if (ACTION_SET_SOURCE_DIMENSIONFIELD.equals(actionId)) {// 选择数据源字段回调
            Object returnData = event.getReturnData();
            if (returnData instanceof Map) {
                Map<String, String> selectFields = (Map<String, String>)FAFUtils.cast(returnData);
                Set<Map.Entry<String, String>> entrySet = selectFields.entrySet();
                Iterator<Map.Entry<String, String>> iterator = entrySet.iterator();
                if (iterator.hasNext()) {
                    Map.Entry<String, String> next = iterator.next();
                    IDataModel model = this.getModel();
                    int dimensionEntryIndex = model.getEntryCurrentRowIndex(ENTRY_DIMENSION);
                    model.setValue(ENTRY_F_DIMENSIONFIELD_NAME, next.getValue(), dimensionEntryIndex);
                    model.setValue(ENTRY_F_DIMENSIONFIELD, next.getKey(), dimensionEntryIndex);
                }
            }
        } else if (ACTION_SET_MEASURECONDITION.equals(actionId)) {
            String returnData = (String)event.getReturnData();
            if (StringUtils.isNotBlank(returnData)) {
                // The returned JSON is parsed only to read its description. The raw JSON itself is
                // stored in condition_tag on the focused measure row.
                CRValByConditions valByConditions = SerializationUtils.fromJsonString(returnData, CRValByConditions.class);
                int currentRowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_MEASURE);
                this.getModel().setValue("condition_tag", returnData, currentRowIndex);
                this.getModel().setValue(ENTRY_F_CONDITION_TXT, valByConditions.getDescription(), currentRowIndex);
            }
        } else if ("DatabaseOrAssistantDimension".equals(actionId)) {
            Object returnData = event.getReturnData();
            // TagTextFiledData takes the F7 return and writes the display name and the value into
            // the default-value pair of fields.
            TagTextFiledData filedData = new TagTextFiledData(ENTRY_F_DIM_DEFAULT_VALUE_NAME, ENTRY_F_DIM_DEFAULT_VALUE);
            filedData.callBackValue(returnData);
            filedData.fillValue(this.getModel());
        } else if("NonBaseDataDimension".equals(actionId)) {
            // The non-basedata dialog returns a typed DefaultField. Text keeps the same string for
            // value and name. A date becomes a yyyy-MM-dd string for both, or stays null when no
            // date is set. A combo keeps its key as value and looks up the title as name.
            DefaultField returnData = (DefaultField) event.getReturnData();
            if (returnData == null) {
                return;
            }
            String value = null;
            String name = null;

            switch (returnData.getType()) {
                case TEXT:
                    value = ((DefaultText) returnData).getValue();
                    name = value;
                    break;
                case DATE:
                    Date date = ((DefaultDate) returnData).getDate();
                    if (date != null) {
                        // 将Date转换为String
                        value = new SimpleDateFormat("yyyy-MM-dd").format(date);
                        name = value;
                    }
                    break;
                case COMBO:
                    DefaultCombo combo = (DefaultCombo) returnData;
                    Map<String, String> comboEnumMap = combo.getComboEnumMap();

                    value = combo.getValue();
                    // The name is the title whose key equals the combo value. For example, the map
                    // {"A":"Alpha"} with value "A" gives the name "Alpha", and an unmatched value
                    // gives null.
                    name = comboEnumMap.entrySet().stream().filter(entry -> entry.getKey().equals(combo.getValue())).map(Map.Entry::getValue).findFirst().orElse(null);

                    break;
                default:
                    // Any other field type aborts the callback with a business exception, and the
                    // row is left unchanged.
                    throw new KDBizException(ResManager.loadKDString("不支持的字段类型", "FAFSyncDataSchemaEdit_9", "macc-faf-formplugin", new Object[0]));
            }
            int dimensionEntryIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_DIMENSION);
            // The writes happen between beginInit and endInit. Otherwise the dimdefaultvaluename
            // branch of propertyChangedSafe would copy the display name over the stored value, for
            // example turning a combo key into its title.
            this.getModel().beginInit();
            this.getModel().setValue(ENTRY_F_DIM_DEFAULT_VALUE, value, dimensionEntryIndex);
            this.getModel().setValue(ENTRY_F_DIM_DEFAULT_VALUE_NAME, name, dimensionEntryIndex);
            this.getModel().endInit();
            refreshEntrySetting();
            this.getView().updateView(ENTRY_DIMENSION);
        }else if (ACTION_SET_SOURCE_MEASUREFIELD.equals(actionId)) {// 选择数据源字段回调
            Object returnData = event.getReturnData();
            if (returnData instanceof Map) {
                Map<String, String> selectFields = (Map<String, String>)FAFUtils.cast(returnData);
                Set<Map.Entry<String, String>> entrySet = selectFields.entrySet();
                Iterator<Map.Entry<String, String>> iterator = entrySet.iterator();
                if (iterator.hasNext()) {
                    Map.Entry<String, String> next = iterator.next();
                    IDataModel model = this.getModel();
                    int dimensionEntryIndex = model.getEntryCurrentRowIndex(ENTRY_MEASURE);
                    model.setValue("dimmeasurefieldname", next.getValue(), dimensionEntryIndex);
                    model.setValue("dimmeasurefield", next.getKey(), dimensionEntryIndex);
                }
            }
        } else  if (ACTIONID_SET_VALUE_BYDIALOG.equals(actionId)) {
            
            // A null return leaves the row untouched. Otherwise the returned TagTextFiledData
            // writes its own text and hidden value into the model.
            if (event.getReturnData() == null) {
                return;
            }
            TagTextFiledData data = (TagTextFiledData)FAFUtils.cast(event.getReturnData());
            if (data != null) {
                data.fillValue(this.getModel());
            }
        }
    }

    /**
     * Deletes both mapping entries and rebuilds them only when a model and a data source are both
     * set. The order matters: rows must exist before combo items are set and fields are matched,
     * and matching must finish before visibility is refreshed.
     */
    private void resetDimensionAndMeasureEntry() {
        this.getModel().deleteEntryData(ENTRY_DIMENSION);
        this.getModel().deleteEntryData(ENTRY_MEASURE);

        DynamicObject analysisModel = (DynamicObject)this.getModel().getValue(FIELD_MODEL);
        DynamicObject dataSource = (DynamicObject)this.getModel().getValue(FIELD_DATASOURCE);
        if (analysisModel != null && dataSource != null) { 
            initDimensinMeasureEntryRow();
            resetEntryMeasureSelectSetting();
            this.matchDimensionEntry("matchImport");
            this.matchImportMeasureEntry();
            refreshEntrySetting();
            // The cached field-node JSON belongs to the previous data source, so it is dropped
            // here and showCondition builds it again on next use.
            this.getPageCache().remove(PAGE_FIELDNODE);
        }

        this.getView().updateView(ENTRY_DIMENSION);
        this.getView().updateView(ENTRY_MEASURE);

    }

    /**
     * 维度度量分录行设定联动
     *
     */
    private void refreshEntrySetting() {
        // 维度分录联动
        refreshDimensionEntryVisible();
        // 度量分录联动
        refreshMeasureEntryVisible();
    }

    /**
     * Necessary dimensions get their condition cell disabled. The condition column shows only when
     * a non-necessary row uses SOURCE_DIMENSION. Each DimensionSelectTypeEnum's column shows only
     * when some row uses that type. Column-to-row rows stay editable only while no measure has
     * column-to-row text.
     */
    private void refreshDimensionEntryVisible() {
        Boolean isEnableCol2Row = isEnableCol2Row();
        DataSyncModel dataSyncModel = BusinessDynamicObjectFactory.createDataSyncModel(this.getModel().getValue("analysismodel_id"));
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_DIMENSION);
        boolean showDimconditiondesc = false;
        Set<String> dimensionselecttypeSet = new HashSet<>();
        DynamicObject dynamicObject;
        for (int i = 0; i < entryEntity.size(); i++) {
            dynamicObject = entryEntity.get(i);
            Object object = dynamicObject.get("dimension_id");
            // 是否是必要维度
            boolean necessity = dataSyncModel.isNecessity(object);
            if (necessity) {
                this.getView().setEnable(Boolean.FALSE, i, ENTRY_F_DIMCONDITIONDESC);
            }
            String dimensionselecttype = dynamicObject.getString("dimensionselecttype");
            if (StringUtils.isNotEmpty(dimensionselecttype)) {
                if (!necessity && DimensionSelectTypeEnum.SOURCE_DIMENSION.getCode().equals(dimensionselecttype)) {
                    showDimconditiondesc = true;
                }
                dimensionselecttypeSet.add(dimensionselecttype);
            }

            // Rows already set to column-to-row are locked once a measure has column-to-row text,
            // matching the check in propertyChangedSafe.
            if (DimensionSelectTypeEnum.COL2ROW.getCode().equals(dimensionselecttype)) {
                this.getView().setEnable(isEnableCol2Row, i, "dimensionselecttype");
            }
        }

        this.getView().setVisible(showDimconditiondesc, ENTRY_F_DIMCONDITIONDESC);
        // Example: if the rows use only the SOURCE_DIMENSION code, only its show control stays
        // visible and the controls of every other enum value are hidden.
        for (DimensionSelectTypeEnum value : DimensionSelectTypeEnum.values()) {
            if (!dimensionselecttypeSet.contains(value.getCode())) {
                // 不包含展示的枚举，设置为不显示
                this.getView().setVisible(Boolean.FALSE, value.getShowControlKey());
            } else {
                // 包含则设置为可以显示
                this.getView().setVisible(Boolean.TRUE, value.getShowControlKey());
            }
        }

        // 根据数据源的类型，设置维度是否可见
        Object value = this.getModel().getValue(FIELD_DATASOURCE);
        if (value instanceof DynamicObject) {
            // 数据源
            DataSource dataSource = BusinessDynamicObjectFactory.createDataSource(((DynamicObject)value).getPkValue());
            DataSourceTypeEnum type = dataSource.getType();
            // For an INV_PERIODBALANCE data source, the row whose dimension number equals the
            // model's period number gets a fixed select type and has its type and field name
            // locked. BCM and EPM sources always hide the condition column.
            if (DataSourceTypeEnum.INV_PERIODBALANCE == type) {
                Object modelPkvalue = this.getModel().getValue(FIELD_MODEL + "_id");
                DataSyncModel syncModel = BusinessDynamicObjectFactory.createDataSyncModel(modelPkvalue);
                String periodNumber = syncModel.getPeriodNumber();
                DynamicObjectCollection dimensionEntry = this.getModel().getEntryEntity(ENTRY_DIMENSION);
                DynamicObject entry;
                for (int i = 0; i < dimensionEntry.size(); i++) {
                    entry = dimensionEntry.get(i);
                    String dimNum = entry.getDynamicObject("dimension").getString("number");
                    if (Objects.equals(periodNumber, dimNum)) {
                        this.getModel().setValue("dimensionselecttype", " ", i);
                        this.getView().setEnable(Boolean.FALSE, i, "dimensionselecttype");
                        this.getView().setEnable(Boolean.FALSE, i, "dimensionfieldname");
                    }
                }
            } else if (DataSourceTypeEnum.BCM == type || DataSourceTypeEnum.EPM == type) {
                this.getView().setVisible(Boolean.FALSE, ENTRY_F_DIMCONDITIONDESC);
            }

            this.getView().updateView("dimensionmapentry");
        }
    }

    /**
     * Returns true for an empty measure entry, and false once any row has non-blank column-to-row
     * text.
     */
    private boolean isEnableCol2Row() {
        boolean isEnableCol2Row = true;
        DynamicObjectCollection mEntry = this.getModel().getEntryEntity(ENTRY_MEASURE);
        for (DynamicObject entry : mEntry) {
            if (StringUtils.isNotBlank(entry.getString(ENTRY_F_COL2ROWTXT))) {
                isEnableCol2Row = false;
                break;
            }
        }
        return isEnableCol2Row;
    }

    /**
     * Shows each SelectTypeEnum column only when some measure row uses its code. Blank select
     * types are filtered out before the codes are compared.
     */
    private void refreshMeasureEntryVisible() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_MEASURE);
        Set<String> dimensionselecttypeSet =
            entryEntity.stream().map(dynamicObject -> dynamicObject.getString("selecttype")).filter(StringUtils::isNotEmpty).collect(Collectors.toSet());
        for (SelectTypeEnum value : SelectTypeEnum.values()) {
            if (!dimensionselecttypeSet.contains(value.getCode())) {
                // 不包含展示的枚举，设置为不显示
                this.getView().setVisible(Boolean.FALSE, value.getShowControlKey());
            } else {
                // 包含则设置为可以显示
                this.getView().setVisible(Boolean.TRUE, value.getShowControlKey());
            }
        }
        this.getView().updateView(ENTRY_MEASURE);
    }

    /**
     * 匹配模式：
     * "autoMatch":从数据源自动匹配维度字段
     * "matchImport":导入
     */
    private void matchDimensionEntry(String matchModel) {
        // A row is skipped unless its select type equals "1" and its source field is blank. For
        // each row that is not skipped, the mapping relationship and default value are cleared,
        // and a field is filled only when exactly one candidate matches. Two candidates leave the
        // field blank for the user to choose.
        DataSyncSchema<? extends DataSource> syncSchema = BusinessDynamicObjectFactory.createDataSyncSchema(this.getModel().getDataEntity(true));
        syncSchema.setMatchModel(matchModel);
        IDataModel model = this.getModel();
        int rowCount = model.getEntryRowCount(ENTRY_DIMENSION);
        for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
            if (!Objects.equals(model.getValue("dimensionselecttype", rowIndex), "1")
                || StringUtils.isNotBlank((String)model.getValue(ENTRY_F_DIMENSIONFIELD, rowIndex))) {
                continue;
            }
            Long dimensionId = (Long)model.getValue("dimension_id", rowIndex);
            Map<String, String> matchFields = syncSchema.matchFields(dimensionId);

            model.setValue("mappingrelationship", null, rowIndex);
            model.setValue("dimdefaultvalue", null, rowIndex);
            model.setValue("dimdefaultvaluename", null, rowIndex);

            if (matchFields.size() == 1) {
                for (Map.Entry<String, String> entry : matchFields.entrySet()) {
                    model.setValue(ENTRY_F_DIMENSIONFIELD, entry.getKey(), rowIndex);
                    model.setValue(ENTRY_F_DIMENSIONFIELD_NAME, entry.getValue(), rowIndex);
                }
            }
        }
    }

    /**
     * A measure row gets the MEASUREFIELD select type and its field only when the schema matches a
     * field for it. Rows without a match are left as they are.
     */
    private void matchImportMeasureEntry() {
        DataSyncSchema<? extends DataSource> syncSchema = BusinessDynamicObjectFactory.createDataSyncSchema(this.getModel().getDataEntity(true));
        IDataModel model = this.getModel();
        int rowCount = model.getEntryRowCount(ENTRY_MEASURE);
        for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
            Long measureId = (Long)model.getValue("measure_id", rowIndex);
            Object measurefield = syncSchema.matchMeasureField(measureId);
            if (measurefield != null) {
                this.getModel().setValue("selecttype", SelectTypeEnum.MEASUREFIELD.getCode(), rowIndex);
                this.getModel().setValue("measurefield", measurefield, rowIndex);
            }
        }
    }

    /**
     * Candidates come from matchFields for the focused row's dimension, and the row's current
     * field key is passed to the dialog as the preselected value.
     */
    private void showSelectSourceDimensionDialog() {
        Object dimensionPkvalue = this.getModel().getValue("dimension_id");
        DataSyncSchema<? extends DataSource> syncSchema = BusinessDynamicObjectFactory.createDataSyncSchema(this.getModel().getDataEntity(true));
        Map<String, String> availableField = syncSchema.matchFields(dimensionPkvalue);
        FAFSelectFieldDialogPlugin.openBy(this, availableField, (String)this.getModel().getValue("dimensionfield"), ACTION_SET_SOURCE_DIMENSIONFIELD);
    }

    /**
     * The condition refers to the source dimension field, so it cannot be set before that field is
     * chosen. The model id goes into the dialog's parameters.
     */
    private void showDimensionConditionDialog() {
        Object value = getModel().getValue(ENTRY_F_DIMENSIONFIELD_NAME);
        if (StringUtils.isBlank(value)) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("请输入数据源维度。",
                    "FAFSyncDataSchemaEdit_18", "macc-faf-formplugin", new Object[0]));
            return;
        }
        TagTextFiledData data = new TagTextFiledData(ENTRY_F_DIMCONDITIONDESC, ENTRY_F_DIMCONDITIONVAL).pickValue(this.getModel(), ENTRY_DIMENSION);
        data.getParams().put("model", this.getModel().getValue("analysismodel_id"));
        
        SyncDataConditionDialogPlugin.openBy(this, data, ACTIONID_SET_VALUE_BYDIALOG);
    }
    
    /**
     * Returns silently when no data source is chosen. Only BIZVOUCHER sources open a field dialog;
     * other types do nothing here.
     */
    private void showSelectSourceMeasureDialog() {
        Object datasourcePkvalue = this.getModel().getValue("datasource_id");
        if (datasourcePkvalue == null) {
            return;
        }
        DataSource dataSource = BusinessDynamicObjectFactory.createDataSource(datasourcePkvalue);
        if (DataSourceTypeEnum.BIZVOUCHER == dataSource.getType()) {
            FAFSelectFieldDialogPlugin.openBy(this, DataSyncBusinessHelper.getAIasstacttypeMeasureFields(), (String)this.getModel().getValue("dimensionfield"),
                ACTION_SET_SOURCE_MEASUREFIELD);
        }

    }

    /**
     * Returns true when either value is empty, leaving that case to the caller. Otherwise any
     * exception from validModelMatchDataSource is logged, shown as a tip, and turned into false.
     */
    private boolean validateAnaModelAndDataSource() {
        DynamicObject dataSource = (DynamicObject)this.getModel().getValue(FIELD_DATASOURCE);
        DynamicObject analysisModel = (DynamicObject)this.getModel().getValue(FIELD_MODEL);
        if (dataSource != null && analysisModel != null) {
            DataSyncSchema<? extends DataSource> syncSchema = BusinessDynamicObjectFactory.createDataSyncSchema(this.getModel().getDataEntity(false));
            try {
                syncSchema.validModelMatchDataSource();
            } catch (Exception ex) {
                logger.info("faf-sync-data: schema_edit", ex);
                this.getView().showTipNotification(ex.getMessage());
                return false;
            }
        }
        return true;
    }

    /**
     * The items of three combos are replaced with the options the schema derives from the current
     * entity: dimension select types, measure select types and matchable measure fields.
     */
    private void resetEntryMeasureSelectSetting() {
        DataSyncSchema<? extends DataSource> syncSchema = BusinessDynamicObjectFactory.createDataSyncSchema(this.getModel().getDataEntity(true));
        // 维度分录取值类型
        ComboEdit comboEdit = (ComboEdit)this.getControl("dimensionselecttype");
        comboEdit.setComboItems(syncSchema.getDimSelectTypeComboItems());
        // 度量分录取值类型
        ComboEdit selectTypeCombo = (ComboEdit)this.getControl("selecttype");
        selectTypeCombo.setComboItems(syncSchema.getSelectTypeComboItems());
        // 度量分录度量字段
        ComboEdit measureFieldCombo = (ComboEdit)this.getControl("measurefield");
        measureFieldCombo.setComboItems(syncSchema.matchMeasureFields());
    }

    /**
     * Runs only when a model and a data source are both set. All writes happen inside beginInit
     * and endInit, so they do not set off the property-change branches.
     */
    private void initDimensinMeasureEntryRow() {
        Object modelObj = this.getModel().getValue("analysismodel");
        Object datasourceObj = this.getModel().getValue("datasource");
        if (modelObj != null && datasourceObj != null) {
            IDataModel model = this.getModel();
            // 开始初始化模型数据
            model.beginInit();
            // 维度映射分录行初始化
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DataSyncSchema<? extends DataSource> syncSchema = BusinessDynamicObjectFactory.createDataSyncSchema(dataEntity);
            DataSyncModel syncModel = syncSchema.getSyncModel();
            DynamicObjectCollection dimensionEntry = syncModel.getDimensionEntry();
            // Ids of the dimensions already mapped. Model dimensions whose id is in this set keep
            // their existing row, so a reload never duplicates a row.
            Set<Long> dimensionId = syncSchema.getDimensionMapEntry().stream().map(dynamicObject -> dynamicObject.getLong("dimension_id")).collect(Collectors.toSet());
            for (DynamicObject object : dimensionEntry) {
                DynamicObject dimension = object.getDynamicObject("dimension");
                if (dimensionId.contains(dimension.getLong("id"))) {
                    // 维度已存在于方案中
                    continue;
                }
                // 添加维度映射分录行
                int row = model.createNewEntryRow("dimensionmapentry");
                model.setValue("dimension", dimension, row);
            }
            // 度量映射分录行初始化
            DynamicObjectCollection measureEntry = syncModel.getMeasureEntry();
            Set<Long> measureSet = syncSchema.getMeasureMapEntry().stream().map(dynamicObject -> dynamicObject.getLong("measure_id")).collect(Collectors.toSet());
            for (DynamicObject dynamicObject : measureEntry) {
                DynamicObject measure = dynamicObject.getDynamicObject("measure");
                if (measureSet.contains(measure.getLong("id"))) {
                    // 度量已存在于方案中
                    continue;
                }
                // 添加度量映射分录行
                int row = model.createNewEntryRow("measuremapentry");
                model.setValue("measure", measure, row);
            }
            // 维度映射分录行 默认值/名称
            Map<String, String> allAvailableField = syncSchema.matchFields(null);
            List<DataSyncDimension> dimensionList = syncSchema.getSettingSyncDimensionList();
            for (int i = 0; i < dimensionList.size(); i++) {
                DataSyncDimension syncDimension = dimensionList.get(i);
                String defaultValueText = syncDimension.getDefaultValueText();
                if (StringUtils.isNotEmpty(defaultValueText)) {
                    // The i-th configured sync dimension's default text is written to the i-th
                    // dimension row.
                    this.getModel().setValue(ENTRY_F_DIM_DEFAULT_VALUE_NAME, defaultValueText, i);
                }
                String numberKey = (String)model.getValue(ENTRY_F_DIMENSIONFIELD, i);
                // A key with no known name is shown as itself. For example, key "x" missing from
                // the map is displayed as "x", and a null key stays null.
                model.setValue(ENTRY_F_DIMENSIONFIELD_NAME, allAvailableField.getOrDefault(numberKey, numberKey), i);
            }
            // 度量映射分录行 字段名称
            Map<String, String> measureDimensionFields = DataSyncBusinessHelper.getAIasstacttypeMeasureFields();
            if (!measureDimensionFields.isEmpty()) {
                int mRowCount = model.getEntryRowCount(ENTRY_MEASURE);
                for (int i = 0; i < mRowCount; i++) {
                    String value = (String)model.getValue("dimmeasurefield", i);
                    if (StringUtils.isNotBlank(value)) {
                        // Stored measure field keys are shown with their names from the same field
                        // map the measure dialog uses, falling back to the key itself.
                        model.setValue("dimmeasurefieldname", measureDimensionFields.getOrDefault(value, value), i);
                    }
                }
            }
            model.endInit();
        }
    }

    /**
     * The argument is the new FIELD_SYSTEM value. Everything below the system is cleared, and
     * bizapp is emptied or set from that system's modulerange.
     */
    private void changeModel(DynamicObject model) {
        IDataModel dataModel = this.getModel();
        dataModel.setValue(FIELD_MODEL, null);
        dataModel.setValue(FIELD_DATASOURCE, null);
        this.getModel().deleteEntryData(ENTRY_DIMENSION);
        this.getModel().deleteEntryData(ENTRY_MEASURE);
        if (model == null) {
            dataModel.setValue("bizapp", null);
        } else {
            DynamicObject allPropertyModel = FAFAnasystemSettingHelper.getAnasystemSettingById(model.getPkValue());
            dataModel.setValue("bizapp", allPropertyModel.getDynamicObject("modulerange"));
        }
    }

    /**
     * 设定取值条件对话框
     */
    private void showCondition() {
        DynamicObject dataSource = (DynamicObject)this.getModel().getValue(FIELD_DATASOURCE);
        if (dataSource == null) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("请先选择数据源。",
                    "FAFSyncDataSchemaEdit_3",
                    "macc-faf-formplugin",
                    new Object[0]));
            return;
        }
        int rowcount = this.getModel().getEntryRowCount(ENTRY_MEASURE);
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_MEASURE);
        // Opens the dialog only when the measure entry has rows and one of them is focused.
        // Otherwise the click does nothing.
        if (rowcount > 0 && currentRowIndex > -1) {
            String conditionJson = (String)this.getModel().getValue("condition_tag", currentRowIndex);
            String entityNumber = FAFDataSourceConfigHelper.queryEntityById(dataSource.getPkValue());
            String fieldNodeJson = this.getPageCache().get("fieldnode");
            // The field-node JSON is built once per data source and kept in the page cache.
            // resetDimensionAndMeasureEntry drops it whenever the data source changes.
            if (StringUtils.isBlank(fieldNodeJson)) {
                fieldNodeJson = GetValByConditionFormPlugin.fieldNode(entityNumber, true);
                this.getPageCache().put(PAGE_FIELDNODE, fieldNodeJson);
            }
            // The row's existing condition JSON is passed in, so the dialog opens with the current
            // conditions for editing.
            GetValByConditionFormPlugin.openForm(conditionJson, entityNumber, fieldNodeJson, this, ACTION_SET_MEASURECONDITION);
        }
    }

    /**
     * 打开列转行设置对话框
     */
    private void showCol2RowInput() {
        // The column-to-row text shares the hidden condition_tag field with the value-condition
        // text, so a measure row stores only one of the two settings.
        TagTextFiledData data = new TagTextFiledData(ENTRY_F_COL2ROWTXT, "condition_tag");

        // The dialog needs the target dimension that receives the column-to-row values, so it
        // refuses to open until a dimension row has that select type.
        Long col2RowDimension = getCol2RowDimension();
        if (col2RowDimension == null) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("请先在维度映射分录中指定一个取值类型为列转行的目标模型维度。",
                    "FAFSyncDataSchemaEdit_23",
                    "macc-faf-formplugin",
                    new Object[0]));
            return;
        }

        data.getParams().put("dimension", col2RowDimension);
        DataSyncSchema<? extends DataSource> syncSchema = BusinessDynamicObjectFactory.createDataSyncSchema(this.getModel().getDataEntity(false));
        data.getParams().put("matchMeasureFields", syncSchema.getMeasureFields());

        data.pickValue(this.getModel(), ENTRY_MEASURE);

        SyncdataschemaCol2RowPlugin.openBy(this, data);
    }

    /**
     * Returns the dimension id of the last row set to column-to-row, or null when no row is.
     * propertyChangedSafe keeps at most one such row.
     */
    private Long getCol2RowDimension() {
        // 取值类型为列转行的目标模型维度
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_DIMENSION);
        Long dimensionPk = null;
        for (DynamicObject entry : entryEntity) {
            String dimensionselecttype = entry.getString("dimensionselecttype");
            if (Objects.equals(DimensionSelectTypeEnum.COL2ROW.getCode(), dimensionselecttype)) {
                dimensionPk = entry.getLong("dimension_id");
            }
        }
        return dimensionPk;
    }

    /**
     * Opens the picker that matches the dimension type of the focused row, seeded with the row's
     * current default value.
     */
    private void showDefaultValueSelectPage() {
        // 获取当前行及其相关属性
        int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_DIMENSION);
        DataSyncModel syncModel = BusinessDynamicObjectFactory.createDataSyncModel(this.getModel().getValue("analysismodel_id"));
        DataSyncDimension syncDimension = BusinessDynamicObjectFactory.createDataSyncDimension(this.getModel().getValue("dimension_id", rowIndex));
        // 获取默认值
        Object defaultVal = this.getModel().getValue(ENTRY_F_DIM_DEFAULT_VALUE, rowIndex);
        // 根据维度类型打开相应的默认值选择页面
        switch (syncDimension.getDimensiontype()) {
            case DATABASE:// 基础资料
            case ASSISTANTDATA:// 辅助资料
            case PERIOD:// 期间
                // Basedata, assistant data and period dimensions use an F7 over the model entity's
                // property named by the dimension number, with the current default as the selected
                // key.
                openF7setDefaultValue(syncModel.getEntitynumber(), syncDimension.getNumber(), defaultVal, syncDimension.getQFilter());
                break;
            case OTHER:// 非基础资料
                //弹出对应页面填充默认值
                String text = (String)this.getModel().getValue(ENTRY_F_DIM_DEFAULT_VALUE, this.getModel().getEntryCurrentRowIndex(ENTRY_DIMENSION));
                FAFNonBaseDataSelectFormPlugin.openDefaultValueFillingPage(this, new DefaultText(text));
                break;
            case DATE:
                Date date = null;
                try {
                    // A stored date must parse as yyyy-MM-dd, the format the NonBaseDataDimension
                    // callback writes. A malformed string raises a business exception, and a blank
                    // one opens the picker with no date.
                    String dateStr = (String)this.getModel().getValue(ENTRY_F_DIM_DEFAULT_VALUE, this.getModel().getEntryCurrentRowIndex(ENTRY_DIMENSION));

                    // 将String转换为Date
                    if (StringUtils.isNotBlank(dateStr)) {
                        date = new SimpleDateFormat("yyyy-MM-dd").parse(dateStr);
                    }
                } catch (ParseException e) {
                    throw new KDBizException(ResManager.loadKDString("时间格式解析错误", "FAFSyncDataSchemaEdit_10", "macc-faf-formplugin", new Object[0]));
                }
                FAFNonBaseDataSelectFormPlugin.openDefaultValueFillingPage(this, new DefaultDate(date));
                break;
            case DENUMS:
                String comboValue = (String)this.getModel().getValue(ENTRY_F_DIM_DEFAULT_VALUE, this.getModel().getEntryCurrentRowIndex(ENTRY_DIMENSION));
                DynamicObject comboDimension = (DynamicObject)this.getModel().getValue("dimension", this.getModel().getEntryCurrentRowIndex(ENTRY_DIMENSION));
                // Maps each enum value to its title in the dimension's own order. If two entries
                // share a value, the first title is kept.
                LinkedHashMap<String, String> comboEnumMap =
                        comboDimension.getDynamicObjectCollection("entryentityenums").stream().collect(Collectors.toMap(dy -> dy.getString("value"), dy -> dy.getString("title"), (o1, o2) -> o1, LinkedHashMap::new));

                FAFNonBaseDataSelectFormPlugin.openDefaultValueFillingPage(this, new DefaultCombo(comboValue, comboEnumMap));
                break;

            // 处理不支持的类型
            default:
                // Any dimension type without a picker raises a business exception.
                throw new KDBizException(ResManager.loadKDString("不支持的维度类型", "FAFSyncDataSchemaEdit_11", "macc-faf-formplugin", new Object[0]));
        }
    }

    private void openF7setDefaultValue(String entitynumber, String propName, Object pkId, QFilter qFilter) {
        // The current default value is passed to the F7 as a String key.
        ListShowParameter lsp = BaseDataUtil.createFieldF7ShowParameter(entitynumber, propName, false, (String)pkId);
        if (qFilter != null) {
            // The optional filter is added to the F7's existing list filters, so the picker shows
            // only values that pass both.
            lsp.getListFilterParameter().getQFilters().add(qFilter);
        }
        // The NonBaseDataDimension callback is used only for picker pages. F7 selections return
        // under DatabaseOrAssistantDimension and are written through TagTextFiledData.
        lsp.setCloseCallBack(new CloseCallBack(this, "DatabaseOrAssistantDimension"));
        getView().showForm(lsp);
    }

}
