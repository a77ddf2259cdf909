/*
 * Edits a value-fetch model: the source bills, an optional join relation between them, and three
 * entries for filters, dimensions and measures. The form has two modes, chosen by sourcedatatype,
 * where "0" means query-defined. In that mode, clicking a field opens a modal dialog that carries
 * a TagTextFiledData JSON. closedCallBack writes the dialog's result back into the model, and
 * propertyChanged then clears the fields that depended on the old value. On save, the entries are
 * flattened into a JoinTableDTO and stored as JSON in getdataconfig_tag, and beforeBindData reads
 * it back on load. The page-cache key "periodMatchParam" carries the period match scope between
 * the field dialog, save and reload, and changes to sourcebill or system go through a confirm
 * dialog handled in confirmCallBack.
 */
package kd.macc.faf.designer.getv;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.macc.faf.bservice.EntityFieldTreeBuilderImpl;
import kd.macc.faf.bservice.MatchParam;
import kd.macc.faf.bservice.getv.join.JoinTableDTO;
import kd.macc.faf.bservice.getv.join.JoinTableRelation;
import kd.macc.faf.bservice.helper.ViewHelper;
import kd.macc.faf.dto.ChangeDataDTO;
import kd.macc.faf.dto.TagTextFiledData;
import kd.macc.faf.enums.FAFDimensionTypeEnum;

/**
 * 取值模型
 */
public class GetValueModelEdit extends AbstractFormPlugin implements BeforeF7SelectListener {
    /**
     * Callback id shared by the sourcebill and system confirm dialogs; confirmCallBack tells the
     * two apart by the property name inside the serialized ChangeDataDTO.
     */
    private static final String CALLBACKID_changedata = "callbackid_changedata";
    /**
     * For each entry key, in insertion order, lists the ordered field keys whose values make up
     * one row array in a JoinTableDTO. filldatas reads these keys to build the rows, and
     * beforeBindData falls back to this layout when a stored DTO has none. A key ending in ".id"
     * holds a basedata id, and the suffix is stripped when the value is written back.
     */
    private final Map<String, String[]> initRowMetaMap = new LinkedHashMap<>();

    /**
     * Fills the column layouts per plugin instance, so the order of the keys here is the column
     * order of every stored row.
     */
    public GetValueModelEdit() {
        initRowMetaMap.put("entryentityfilter", new String[]{"filterbill.id", "filterdesc", "filterv"});
        initRowMetaMap.put("entryentitydimension", new String[]{"dimension.id", "mapbill.id", "billfield", "billfieldv"});
        initRowMetaMap.put("entryentitymeasure", new String[]{"measure.id", "measuremapbill.id", "measuremapbillfield", "measuremapbillfieldv"});
    }

    /**
     * The close callback id "actionid_set_value_by_dialog" routes the dialog's return data to
     * closedCallBack, which writes it back with fillValue. Any failure while building or showing
     * the form is reported as a tip instead of being thrown.
     */
    public void openTo(String formid, TagTextFiledData data) {
        try {
            FormShowParameter fsp = new FormShowParameter();
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            fsp.setFormId(formid);
            fsp.setCustomParam("TagTextFiledData_json", SerializationUtils.toJsonString(data));
            fsp.setCloseCallBack(new CloseCallBack(this, "actionid_set_value_by_dialog"));
            this.getView().showForm(fsp);
        } catch (Exception ex) {
            ViewHelper.showTip(this.getView(), ex);
        }
    }

    /**
     * The value is read from the model on each call, so callers see the current mode; null or any
     * value other than "0" counts as the other mode.
     */
    private boolean isQueryFuncDefine() {
        return Objects.equals("0", this.getModel().getValue("sourcedatatype"));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar items under tbmain reach itemClick.
        this.addItemClickListeners("tbmain");
        ((BasedataEdit) getControl("muldimension")).addBeforeF7SelectListener(this);
        ((BasedataEdit) getControl("mulmeasure")).addBeforeF7SelectListener(this);
        ((BasedataEdit) getControl("dimension")).addBeforeF7SelectListener(this);
        // The mode is checked only here, at registration, so the click and F7 listeners follow the
        // value at that time. A later change of sourcedatatype only reruns refreshVisible.
        if (isQueryFuncDefine()) {
            this.addClickListeners("jointablerelation", "filterdesc", "billfield", "measuremapbillfield");
            ((BasedataEdit) getControl("sourcebill")).addBeforeF7SelectListener(this);
            ((BasedataEdit) getControl("filterbill")).addBeforeF7SelectListener(this);
            ((BasedataEdit) getControl("mapbill")).addBeforeF7SelectListener(this);
            ((BasedataEdit) getControl("measuremapbill")).addBeforeF7SelectListener(this);
        } else {
            this.addClickListeners("linkfield");
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // The property name selects which lookup filters are added; properties with no case here
        // get no extra filter.
        String name = evt.getProperty().getName();
        switch (name) {
            case "dimension": {
                // getFsystem shows a tip when no analysis system is chosen, and cancelling stops
                // the lookup from opening.
                DynamicObject dy = getFsystem();
                if (dy == null) {
                    evt.setCancel(true);
                    return;
                }
                evt.getCustomQFilters().add(new QFilter("system", "=", dy.getPkValue()));
                // A like-pattern filter that drops dimensions whose number starts with "index_".
                evt.getCustomQFilters().add(new QFilter("number", "not like", "index_%"));

                // Rows 0 and 1 are the two necessary dimensions created by clearAndResetEntry. Row
                // 0 may only take bos_org-sourced dimensions. Row 1 may take dimensions of type
                // "4" or those sourced from bd_period or pa_analysisperiod. Any later row has no
                // source restriction.
                int rowIndex = getModel().getEntryCurrentRowIndex("entryentitydimension");
                if (rowIndex == 0) {
                    evt.getCustomQFilters().add(new QFilter("dimensionsource", "=", "bos_org"));//组织
                } else if (rowIndex == 1) {
                    QFilter or = new QFilter("dimensionsource", "=", "bd_period").or("dimensionsource", "=", "pa_analysisperiod");
                    // The OR nests the two period sources, so a dimension passes when it has type
                    // "4" or either of those sources.
                    QFilter qFilter = new QFilter("dimensiontype", "=", "4").or(or);
                    evt.getCustomQFilters().add(qFilter);//期间
                }
                // Ids already returned by getDimensionPkIds for the current data entity are
                // excluded, so the lookup does not offer a dimension the model already holds.
                GetValueModelBusinessDynamic dynamic = GetValueModelBusinessDynamic.create(getModel().getDataEntity(true));
                evt.getCustomQFilters().add(new QFilter("id", "not in", dynamic.getDimensionPkIds()));
                break;
            }
            case "mulmeasure": {
                DynamicObject dy = getFsystem();
                if (dy == null) {
                    evt.setCancel(true);
                    return;
                }
                evt.getCustomQFilters().add(new QFilter("system", "=", dy.getPkValue()));
                // Only measures with measuretype "1" are offered.
                evt.getCustomQFilters().add(new QFilter("measuretype", "=", "1"));
                GetValueModelBusinessDynamic dynamic = GetValueModelBusinessDynamic.create(getModel().getDataEntity(true));
                evt.getCustomQFilters().add(new QFilter("id", "not in", dynamic.getMeasurePkIds()));

                // Makes the multi-select picker call back with id "mulmeasure", which
                // closedCallBack turns into new measure rows.
                showF7CloseCallBack(evt);

                break;
            }
            case "muldimension": {
                DynamicObject dy = getFsystem();
                if (dy == null) {
                    evt.setCancel(true);
                    return;
                }
                evt.getCustomQFilters().add(new QFilter("system", "=", dy.getPkValue()));
                GetValueModelBusinessDynamic dynamic = GetValueModelBusinessDynamic.create(getModel().getDataEntity(true));
                evt.getCustomQFilters().add(new QFilter("id", "not in", dynamic.getDimensionPkIds()));

                // Same callback set-up as for measures; the "muldimension" branch of
                // closedCallBack appends one dimension row per picked key.
                showF7CloseCallBack(evt);

                break;
            }
            case "filterbill": {
                // Each sourcebill row stores its bill id under fbasedataid_id, so the filter bill
                // lookup is limited to the chosen source bills.
                DynamicObjectCollection collection = (DynamicObjectCollection) this.getModel().getValue("sourcebill");
                Set<Object> collect = collection.stream().map(dynamicObject -> dynamicObject.get("fbasedataid_id")).collect(Collectors.toSet());
                evt.addCustomQFilter(new QFilter("id", "in", collect));

                // Bills already used on filter rows are excluded, so the lookup only offers source
                // bills that have no filter row yet.
                DynamicObjectCollection entryentityfilter = this.getModel().getEntryEntity("entryentityfilter");
                Set<Object> filterbill = entryentityfilter.stream().filter(dynamicObject -> dynamicObject.getDynamicObject("filterbill") != null)
                        .map(dynamicObject -> dynamicObject.getDynamicObject("filterbill").getPkValue()).collect(Collectors.toSet());
                evt.addCustomQFilter(new QFilter("id", "not in", filterbill));

                break;
            }
            case "mapbill": {
                // Mapping bills are limited to the source bills. Unlike filterbill, the same bill
                // may be used on several dimension rows.
                DynamicObjectCollection collection = (DynamicObjectCollection) this.getModel().getValue("sourcebill");
                Set<Object> collect = collection.stream().map(dynamicObject -> dynamicObject.get("fbasedataid_id")).collect(Collectors.toSet());
                evt.addCustomQFilter(new QFilter("id", "in", collect));
                break;
            }
            case "measuremapbill":
                // Offers only the bill returned by getFirstBill: the single source bill, or the
                // first left bill of the join relation when there are several.
                evt.addCustomQFilter(new QFilter("id", "in", getFirstBill()));
                break;
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // A new record starts with the two necessary dimension rows and no measures.
        super.afterCreateNewData(e);
        clearAndResetEntry();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        try {
            // getdataconfig_tag holds the JSON written on save by buildJoinTableDTO; a blank tag
            // leaves the bound data as it is.
            String getdataconfigTag = (String) this.getModel().getValue("getdataconfig_tag");
            if (StringUtils.isNotBlank(getdataconfigTag)) {
                JoinTableDTO dto = SerializationUtils.fromJsonString(getdataconfigTag, JoinTableDTO.class);
                // The stored period match parameters go back into the page cache, so the billfield
                // dialog and the next save reuse them.
                getPageCache().put("periodMatchParam", SerializationUtils.toJsonString(dto.getPeriodMatchParam()));

                // Values set between beginInit and endInit count as initialization, so the
                // clearing and confirm logic in propertyChanged does not run for them.
                this.getModel().beginInit();
                this.getModel().setValue("sourcebill", dto.getSourcebill().toArray());
                this.getModel().setValue("jointablerelation", dto.getJointablerelation());
                this.getModel().setValue("jointablerelationv", dto.getJointablerelationv());

                // Records stored without a layout fall back to the constructor's initRowMetaMap.
                Map<String, String[]> rowMetaMap = dto.getRowMetaMap();
                if (rowMetaMap == null || rowMetaMap.isEmpty()) {
                    dto.getRowMetaMap().putAll(initRowMetaMap);
                    rowMetaMap = dto.getRowMetaMap();
                }
                Map<String, List<Object[]>> datasMap = dto.getDatasMap();
                Set<Map.Entry<String, String[]>> entries = rowMetaMap.entrySet();
                for (Map.Entry<String, String[]> entry : entries) {
                    String entryentityKey = entry.getKey();
                    List<Object[]> datas = datasMap.get(entryentityKey);
                    String[] rowMeta = entry.getValue();
                    // Only the filter entry is rebuilt from the stored rows; the other entry keys
                    // in the layout are passed over here.
                    if (Objects.equals("entryentityfilter", entryentityKey)) {
                        // Deleting first makes the batch-created rows start at index 0, so each
                        // row index also indexes datas. With two stored rows, rowIndexs is {0, 1}
                        // and reads datas.get(0) and datas.get(1).
                        this.getModel().deleteEntryData(entryentityKey);
                        if (datas == null) {
                            continue;
                        }
                        int[] rowIndexs = this.getModel().batchCreateNewEntryRow(entryentityKey, datas.size());
                        for (int row : rowIndexs) {
                            Object[] rowDatas = datas.get(row);
                            for (int col = 0; col < rowMeta.length; col++) {
                                String fieldKey = rowMeta[col];
                                // "filterbill.id" becomes the field "filterbill", set to the
                                // stored id; the other keys are set as they are.
                                if (fieldKey.endsWith(".id")) {
                                    this.getModel().setValue(fieldKey.substring(0, fieldKey.length() - 3), rowDatas[col], row);
                                } else {
                                    this.getModel().setValue(fieldKey, rowDatas[col], row);
                                }
                            }
                        }
                    }
                }
                // The restored values are not treated as user edits, so the syncdata and viewdata
                // checks do not see unsaved changes after a load.
                this.getModel().setDataChanged(false);
                this.getModel().endInit();
            }
        } catch (Exception ex) {
            ViewHelper.showTip(this.getView(), ex);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs after the values are bound: visibility and required flags first, then the reference
        // lock, then the linkfield enable state of each dimension row.
        refreshVisible();
        refreshLock();
        refreshLockEntryDimension();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        try {
            String name = e.getProperty().getName();
            // The DTO is serialized into the confirm dialogs below, so confirmCallBack can later
            // restore the old value or apply the new one.
            ChangeDataDTO dto = new ChangeDataDTO(e);
            switch (name) {
                case "sourcedatatype":
                    refreshVisible();
                    break;
                case "dimension": {
                    int rowIndex = dto.getRowIndex();
                    // necessitydim "1" marks the second necessary row set by clearAndResetEntry.
                    // Changing that row's dimension drops the cached period match parameters that
                    // were built for the old dimension.
                    Object value = this.getModel().getValue("necessitydim", rowIndex);
                    if ("1".equals(value)) {
                        getPageCache().remove("periodMatchParam");
                    }
                    // The bill field and link field were chosen for the old dimension, so both the
                    // text and the value of each are cleared on that row.
                    this.getModel().setValue("billfield", null, rowIndex);
                    this.getModel().setValue("billfieldv", null, rowIndex);

                    this.getModel().setValue("linkfield", null, rowIndex);
                    this.getModel().setValue("linkfieldv", null, rowIndex);

                    refreshLockEntryDimension();
                    break;
                }
                case "sourcebill":
                    // A confirm is asked only when a non-empty selection is being replaced. A
                    // first selection, or a change from empty, goes straight to the count check.
                    if (dto.getOldValue() instanceof List && !((List<?>) dto.getOldValue()).isEmpty()) {
                        ConfirmCallBackListener listener = new ConfirmCallBackListener(CALLBACKID_changedata, this);
                        this.getView().showConfirm(ResManager.loadKDString("更改来源单据将清空所有相关配置，是否确认更改？", "GetValueModelEdit_0", "macc-faf-formplugin", new Object[0]),
                                null, MessageBoxOptions.YesNo, ConfirmTypes.Save, listener, null, SerializationUtils.toJsonString(dto));
                    } else {
                        // More than three source objects are rejected. Picking four shows the tip
                        // with 4 and restores the old selection through resetToOldValue.
                        Object newValue = dto.getNewValue();
                        if (newValue instanceof List) {
                            int size = ((List<?>) newValue).size();
                            if (size > 3) {
                                this.getView().showTipNotification(String.format(
                                        ResManager.loadKDString("当前选择%s个，数据来源的对象数量限制为3个。", "GetValueModelEdit_1", "macc-faf-formplugin", new Object[0]), size));
                                resetToOldValue(dto);
                                break;
                            }
                        }
                        // The filter rows, the join relation and the bill of every dimension and
                        // measure row are reset to the new selection, and the join relation field
                        // then shows only if more than one bill is chosen.
                        clearAndResetData();
                        refreshVisible();
                    }
                    break;
                case "jointablerelation":
                    // Without a join relation there is no first left bill, so every dimension and
                    // measure row loses its bill and chosen field through reUpdateEntry(null).
                    if (StringUtils.isBlank(dto.getNewValue())) {
                        this.getModel().setValue("jointablerelationv", null);
                        reUpdateEntry(null);
                    }
                    break;
                case "filterdesc":
                    // Each text field has a value companion ending in "v"; blanking the text
                    // clears the stored value too.
                    if (StringUtils.isBlank(dto.getNewValue())) {
                        this.getModel().setValue("filterv", null);
                    }
                    break;
                case "mapbill":
                    // A field picked from the old mapping bill no longer applies once the bill
                    // changes, so both of that row's bill field values are cleared.
                    this.getModel().setValue("billfield", null, dto.getRowIndex());
                    this.getModel().setValue("billfieldv", null, dto.getRowIndex());
                    break;
                case "billfield":
                    if (StringUtils.isBlank(dto.getNewValue())) {
                        this.getModel().setValue("billfieldv", null, dto.getRowIndex());
                    }
                    break;
                case "linkfield":
                    if (StringUtils.isBlank(dto.getNewValue())) {
                        this.getModel().setValue("linkfieldv", null, dto.getRowIndex());
                    }
                    break;
                case "measuremapbillfield":
                    if (StringUtils.isBlank(dto.getNewValue())) {
                        this.getModel().setValue("measuremapbillfieldv", null, dto.getRowIndex());
                    }
                    break;
                case "measuremapbill":
                    // Clearing the measure bill also clears the measure field and its value on
                    // that row.
                    if (StringUtils.isBlank(dto.getNewValue())) {
                        this.getModel().setValue("measuremapbillfield", null, dto.getRowIndex());
                        this.getModel().setValue("measuremapbillfieldv", null, dto.getRowIndex());
                    }
                    break;
                case "system":
                    // Only a change away from an existing system asks for a confirm; Yes clears
                    // the dimension and measure entries, No restores the old system.
                    if (dto.getOldValue() != null) {
                        ConfirmCallBackListener listener = new ConfirmCallBackListener(CALLBACKID_changedata, this);
                        this.getView().showConfirm(ResManager.loadKDString("切换分析体系会清空已选维度和度量，请确认是否继续操作。", "GetValueModelEdit_2", "macc-faf-formplugin", new Object[0]),
                                null, MessageBoxOptions.YesNo, ConfirmTypes.Save,
                                listener, null, SerializationUtils.toJsonString(dto));
                    }
                    break;
            }

        } catch (Exception ex) {
            ViewHelper.showTip(this.getView(), ex);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        // Adding a dimension row opens the multi-select picker instead. The plain row-add is
        // cancelled, because the rows are created in closedCallBack from the picked keys.
        if ("newentry".equals(operateKey)) {
            ((BasedataEdit) getControl("muldimension")).click();
            args.setCancel(true);
        } else if ("newentrymeasure".equals(operateKey)) {
            ((BasedataEdit) getControl("mulmeasure")).click();
            args.setCancel(true);
        } else if ("save".equals(operateKey)) {
            // In query-defined mode the entries are serialized into getdataconfig_tag before the
            // save goes on. filldatas throws KDBizException on a blank required cell, so the tag
            // is written only when every row is complete.
            if (isQueryFuncDefine()) {
                this.getModel().setValue("getdataconfig_tag", SerializationUtils.toJsonString(buildJoinTableDTO()));
            }
        } else if ("deleteentry".equals(operateKey)) {
            int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentitydimension");
            // Rows 0 and 1 are the necessary dimensions and cannot be deleted.
            if (rowIndex < 2) {
                this.getView().showTipNotification(ResManager.loadKDString("“必要维度”不允许删除。", "GetValueModelEdit_3", "macc-faf-formplugin", new Object[0]));
                args.setCancel(true);
            }
        } else if ("moveentryup".equals(operateKey) || "moveentrydown".equals(operateKey)) {
            int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentitydimension");
            if (rowIndex < 2) {
                this.getView().showTipNotification(ResManager.loadKDString("“必要维度”不允许移动。", "GetValueModelEdit_4", "macc-faf-formplugin", new Object[0]));
                args.setCancel(true);
            } else if (rowIndex == 2 && "moveentryup".equals(operateKey)) {
                this.getView().showTipNotification(ResManager.loadKDString("不允许继续移动。", "GetValueModelEdit_5", "macc-faf-formplugin", new Object[0]));
                args.setCancel(true);
            }
        } else if ("syncdata".equals(operateKey) && this.getModel().getDataChanged()) {
            this.getView().showTipNotification(ResManager.loadKDString("请先保存数据以便进行同步操作。", "GetValueModelEdit_6", "macc-faf-formplugin", new Object[0]));
            args.setCancel(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // After a successful sync or save, the fs_baseinfo panel is refreshed so it shows the
        // values held by the model after the operation.
        if ("syncdata".equals(operateKey) && operationResult.isSuccess()) {
            this.getView().updateView("fs_baseinfo");
        } else if ("save".equals(operateKey) && operationResult.isSuccess()) {
            this.getView().updateView("fs_baseinfo");
        }
    }

    @Override
    public void click(EventObject evt) {
        try {
            super.click(evt);
            Control control = (Control) evt.getSource();
            String key = control.getKey();
            switch (key) {
                case "jointablerelation": {
                    // pickValue reads the current text and value pair. The value is then extended
                    // with the id-to-name map of the current source bills before the join relation
                    // dialog opens.
                    TagTextFiledData data = new TagTextFiledData("jointablerelation", "jointablerelationv").pickValue(this.getModel());
                    String value = data.getValue();
                    data.setValue(buildInitJoinTableRelation(value));
                    openTo("pa_jointablerelation", data);
                    break;
                }
                case "filterdesc": {
                    TagTextFiledData data = new TagTextFiledData("filterdesc", "filterv");
                    data.pickValue(this.getModel(), "entryentityfilter");
                    // The filter dialog gets the filter bill id as its entity number, so it can
                    // list that bill's fields.
                    data.getParams().put("entitynumber", this.getModel().getValue("filterbill_id"));
                    openTo("pa_jointableqfitler", data);
                    break;
                }
                case "billfield": {
                    TagTextFiledData data = new TagTextFiledData("billfield", "billfieldv");
                    data.pickValue(this.getModel(), "entryentitydimension");

                    // The bill is checked first and then the dimension; either missing value stops
                    // with a tip and opens nothing.
                    int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentitydimension");
                    Object value = this.getModel().getValue("mapbill_id", rowIndex);
                    if (StringUtils.isBlank(value)) {
                        this.getView().showTipNotification(ResManager.loadKDString("请先选择当前行的“单据”。", "GetValueModelEdit_7", "macc-faf-formplugin", new Object[0]));
                        return;
                    }
                    DynamicObject dimension = (DynamicObject) this.getModel().getValue("dimension", rowIndex);
                    if (dimension == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("请先选择当前行的“维度”。", "GetValueModelEdit_14", "macc-faf-formplugin", new Object[0]));
                        return;
                    }

                    MatchParam param = new MatchParam();
                    param.setMatchtype(-1);

                    // Only for necessary row 1 with a bd_period-sourced dimension: select mode
                    // "bd_period", the dimension key, the cached period scope if any, match level
                    // 0 and extra match data type 6. Every other row uses match level 2.
                    if (rowIndex == 1 && Objects.equals("bd_period", dimension.getString("dimensionsource.id"))) {
                        param.setSelectMode("bd_period");//必要维度中的期间
                        param.setDimensionPk(dimension.getLong("id"));

                        //带期间匹配范围参数
                        String periodMatchParamTxt = getPageCache().get("periodMatchParam");
                        if (StringUtils.isNotEmpty(periodMatchParamTxt)) {
                            MatchParam cacheMatchParam = SerializationUtils.fromJsonString(periodMatchParamTxt, MatchParam.class);
                            param.setPeriodMatchscope(cacheMatchParam.getPeriodMatchscope());
                            param.setStartPeriod(cacheMatchParam.getStartPeriod());
                            param.setEndPeriod(cacheMatchParam.getEndPeriod());
                        }
                        param.setMatchLevel(0);
                        param.getExtMatchDataType().add(6);
                    } else {
                        param.setMatchLevel(2);
                    }

                    param.setMatched(dimension.getLong("id"));
                    DynamicObjectCollection collection = (DynamicObjectCollection) this.getModel().getValue("sourcebill");
                    // When more than one source bill is chosen, the join relation must be defined
                    // before a field can be picked.
                    if (collection.size() > 1) {
                        String jointablerelationv = (String) this.getModel().getValue("jointablerelationv");
                        if (StringUtils.isBlank(jointablerelationv)) {
                            this.getView().showTipNotification(ResManager.loadKDString("请先定义“拼接关系”。", "GetValueModelEdit_8", "macc-faf-formplugin", new Object[0]));
                            return;
                        }
                    }

                    // Adds the entry that the other mapped rows are bound to, so the picker can
                    // keep the new field on a matching entry.
                    fillMatchentryentity(param, "entryentitydimension");

                    // The dialog lists fields of this row's mapping bill, passed as its id in
                    // string form.
                    param.setBillnumber(String.valueOf(value));
                    data.getParams().put("MatchParam", SerializationUtils.toJsonString(param));

                    openTo("faf_entityfieldselect", data);

                    break;
                }
                case "measuremapbillfield": {
                    TagTextFiledData data = new TagTextFiledData("measuremapbillfield", "measuremapbillfieldv");
                    data.pickValue(this.getModel(), "entryentitymeasure");
                    // The measure bill is read without a row index, while the field pair above is
                    // picked for the measure entry.
                    Object value = this.getModel().getValue("measuremapbill_id");
                    DynamicObjectCollection collection = (DynamicObjectCollection) this.getModel().getValue("sourcebill");
                    if (collection.isEmpty()) {
                        this.getView().showTipNotification(ResManager.loadKDString("请先选择“来源单据”。", "GetValueModelEdit_9", "macc-faf-formplugin", new Object[0]));
                        return;
                    }
                    if (collection.size() > 1) {
                        String jointablerelationv = (String) this.getModel().getValue("jointablerelationv");
                        if (StringUtils.isBlank(jointablerelationv)) {
                            this.getView().showTipNotification(ResManager.loadKDString("请先填写“拼接关系”。", "GetValueModelEdit_10", "macc-faf-formplugin", new Object[0]));
                            // Leaves the switch without opening the dialog, the same effect as the
                            // return used in the other branches.
                            break;
                        }
                    }

                    MatchParam param = new MatchParam();
                    // Measure fields use match type 5 at match level 2, after the entry binding is
                    // added by fillMatchentryentity.
                    param.setMatchtype(5);
                    param.setMatchLevel(2);
                    fillMatchentryentity(param, "entryentitymeasure");

                    param.setBillnumber(String.valueOf(value));
                    data.getParams().put("MatchParam", SerializationUtils.toJsonString(param));

                    openTo("faf_entityfieldselect", data);
                    break;
                }
                case "linkfield": {
                    TagTextFiledData data = new TagTextFiledData("linkfield", "linkfieldv");
                    data.pickValue(this.getModel(), "entryentitydimension");
                    // The link field is picked from the dimension's source entity, head fields
                    // only (entry "#", head "true"), with match type 100 and types 6 and 200
                    // excluded.
                    MatchParam param = new MatchParam();
                    param.setMatchEntryEntity("#");
                    param.setMatchHead("true");
                    param.setMatchtype(100);

                    param.getNotMatchType().add(6);
                    param.getNotMatchType().add(200);

                    int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentitydimension");
                    DynamicObject dimension = (DynamicObject) this.getModel().getValue("dimension", rowIndex);
                    param.setBillnumber(dimension.getString("dimensionsource.id"));
                    data.getParams().put("MatchParam", SerializationUtils.toJsonString(param));
                    openTo("faf_entityfieldselect", data);
                    break;
                }
            }
        } catch (Exception ex) {
            ViewHelper.showTip(this.getView(), ex);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String itemKey = evt.getItemKey();
        // The test report gets a DTO built from the current, possibly unsaved form, so the same
        // blank-cell check as on save applies.
        if ("bartest".equals(itemKey)) {
            JoinTableQueryTestRptPlugin.openBy(this, buildJoinTableDTO());
        } else if (evt.getItemKey().equals("viewdata")) {
            showViewData();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);

        String actionId = event.getActionId();
        Object returnData = event.getReturnData();
        if ("actionid_set_value_by_dialog".equals(actionId) && event.getReturnData() != null) {
            // The return data is converted to TagTextFiledData by a JSON round trip, whatever form
            // the dialog returned it in.
            TagTextFiledData data = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(event.getReturnData()), TagTextFiledData.class);
            if (data != null) {
                // Writing the result back fires propertyChanged for those fields, which clears the
                // fields that depend on them.
                data.fillValue(this.getModel());
                // A bill field chosen in period mode returns its MatchParam with the period scope,
                // which is cached for the next open and for save.
                if (Objects.equals("billfieldv", data.getValuenumber())) {
                    String paramStr = (String) data.getParams().get("MatchParam");
                    MatchParam param = SerializationUtils.fromJsonString(paramStr, MatchParam.class);
                    if (Objects.equals(param.getSelectMode(), "bd_period")) {
                        getPageCache().put("periodMatchParam", paramStr);
                    }
                } else if (Objects.equals("jointablerelationv", data.getValuenumber())) {
                    // A new join relation changes the first left bill, so every dimension and
                    // measure row is moved to it and its chosen fields are cleared; a relation
                    // that reads as null clears the bills instead.
                    JoinTableRelation joinTableRelation = data.getValueT(JoinTableRelation.class);
                    if (joinTableRelation != null) {
                        reUpdateEntry(joinTableRelation.getFirstleftbill());
                    } else {
                        reUpdateEntry(null);
                    }
                }
            }
        } else if (actionId.equals("muldimension")) {
            if (returnData instanceof ListSelectedRowCollection) {
                addDimensionToEntry(
                        ((ListSelectedRowCollection) returnData)
                                .getPrimaryKeyValues());
            }
        } else if (actionId.equals("mulmeasure")) {
            if (returnData instanceof ListSelectedRowCollection) {
                addMeasureToEntry(((ListSelectedRowCollection) returnData)
                        .getPrimaryKeyValues());
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);

        try {
            String callBackId = event.getCallBackId();
            if (CALLBACKID_changedata.equals(callBackId)) {
                String customVaule = event.getCustomVaule();
                ChangeDataDTO dto = SerializationUtils.fromJsonString(customVaule, ChangeDataDTO.class);
                MessageBoxResult result = event.getResult();
                // The count limit is checked again here, because for a replaced selection the
                // confirm came before any count check in propertyChanged.
                if (MessageBoxResult.Yes.equals(result)) {
                    if (Objects.equals("sourcebill", dto.getPropName())) {
                        Object newValue = dto.getNewValue();
                        if (newValue instanceof List) {
                            int size = ((List<?>) newValue).size();
                            if (size > 3) {
                                this.getView().showTipNotification(String.format(
                                        ResManager.loadKDString("当前选择%s个，数据来源的对象数量限制为3个。", "GetValueModelEdit_1", "macc-faf-formplugin", new Object[0]), size));
                                resetToOldValue(dto);
                                // Returning here skips the refreshVisible call below;
                                // resetToOldValue has already restored the previous selection.
                                return;
                            }
                        }
                        clearAndResetData();
                    } else if (Objects.equals("system", dto.getPropName())) {
                        clearAndResetEntry();
                    }
                } else {
                    if (Objects.equals("sourcebill", dto.getPropName())) {
                        resetToOldValue(dto);
                    } else if (Objects.equals("system", dto.getPropName())) {
                        resetToOldValue(dto);
                    }
                }
                // Runs for both answers, so the join relation field and the required flags follow
                // whichever source bills remain.
                refreshVisible();
            }
        } catch (Exception ex) {
            ViewHelper.showNotification(getView(), "", ex);
        }

    }

    /**
     * 将多选的维度添加到维度分录
     */
    private void addDimensionToEntry(Object[] primaryKeyValues) {
        // An empty or null selection leaves the entry unchanged.
        if (primaryKeyValues == null || primaryKeyValues.length == 0) {
            return;
        }
        List<Object> pkList = new ArrayList<>(Arrays.asList(primaryKeyValues));
        getModel().beginInit();
        // New rows are appended after the existing ones, one per picked key in pick order, and
        // each gets its dimension inside init mode. refreshLockEntryDimension then sets linkfield
        // on every row and refreshes the view.
        int[] indexArr = getModel().batchCreateNewEntryRow("entryentitydimension", pkList.size());
        for (int i = 0; i < indexArr.length; i++) {
            getModel().setValue("dimension", pkList.get(i), indexArr[i]);
        }
        getModel().endInit();
        refreshLockEntryDimension();
    }

    /**
     * 将多选的度量添加到度量分录
     */
    private void addMeasureToEntry(Object[] primaryKeyValues) {
        if (primaryKeyValues == null || primaryKeyValues.length == 0) {
            return;
        }
        List<Object> pkList = new ArrayList<>(Arrays.asList(primaryKeyValues));
        getModel().beginInit();
        int[] indexArr = getModel().batchCreateNewEntryRow("entryentitymeasure", pkList.size());
        for (int i = 0; i < indexArr.length; i++) {
            getModel().setValue("measure", pkList.get(i), indexArr[i]);
            // Every new measure row starts bound to the bill from getFirstBill, which may be null
            // when a join relation is still missing.
            getModel().setValue("measuremapbill", getFirstBill(), indexArr[i]);
        }
        getModel().endInit();
        // The values were set in init mode, so the grid is refreshed explicitly.
        this.getView().updateView("entryentitymeasure");
    }

    /**
     * 切单据，重新设置行示单据
     */
    private void reUpdateEntry(Object firstLeftBill) {
        // Every dimension and measure row is set to firstLeftBill, and the fields picked from the
        // old bill are cleared; a null argument clears the bill as well.
        this.getModel().beginInit();
        int entryRowCount = this.getModel().getEntryRowCount("entryentitydimension");
        for (int i = 0; i < entryRowCount; i++) {
            this.getModel().setValue("mapbill", firstLeftBill, i);
            this.getModel().setValue("billfield", null, i);
            this.getModel().setValue("billfieldv", null, i);
        }
        int measureentryCount = this.getModel().getEntryRowCount("entryentitymeasure");
        for (int i = 0; i < measureentryCount; i++) {
            this.getModel().setValue("measuremapbill", firstLeftBill, i);
            this.getModel().setValue("measuremapbillfield", null, i);
            this.getModel().setValue("measuremapbillfieldv", null, i);
        }
        this.getModel().endInit();
        this.getView().updateView("entryentitymeasure");
        this.getView().updateView("entryentitydimension");
    }

    /**
     * Two source bills with a relation JSON return the relation's first left bill. One source bill
     * returns its own id. No bills, or several bills with a blank relation, return null.
     */
    private Object getFirstBill() {
        DynamicObjectCollection collection = (DynamicObjectCollection) this.getModel().getValue("sourcebill");
        if (collection.size() > 1) {
            String jointablerelationv = (String) this.getModel().getValue("jointablerelationv");
            if (StringUtils.isBlank(jointablerelationv)) {
                return null;
            }
            JoinTableRelation relation = SerializationUtils.fromJsonString(jointablerelationv, JoinTableRelation.class);
            return relation.getFirstleftbill();
        } else if (collection.size() == 1) {
            return ((DynamicObject) collection.get(0)).get("fbasedataid_id");
        }
        return null;
    }

    /**
     * 清空所有，重新分配筛选数据，重新设置行单据
     */
    private void clearAndResetData() {
        // The filter entry is rebuilt with one row per source bill in selection order, and the
        // join relation is cleared. billPk is set only when exactly one bill is chosen, because
        // with several bills the row bills come later from the join relation dialog.
        this.getModel().beginInit();
        this.getModel().deleteEntryData("entryentityfilter");
        this.getModel().setValue("jointablerelation", null);
        this.getModel().setValue("jointablerelationv", null);
        DynamicObjectCollection collection = (DynamicObjectCollection) this.getModel().getValue("sourcebill");
        Object billPk = collection.size() == 1 ? ((DynamicObject) collection.get(0)).get("fbasedataid_id") : null;
        if (!collection.isEmpty()) {
            List<Object> collect = collection.stream().map(dynamicObject -> dynamicObject.get("fbasedataid_id")).collect(Collectors.toList());
            int[] newEntryRow = this.getModel().batchCreateNewEntryRow("entryentityfilter", collect.size());
            for (int i = 0; i < newEntryRow.length; i++) {
                this.getModel().setValue("filterbill", collect.get(i), newEntryRow[i]);
            }
        }
        this.getModel().endInit();
        // The base panel and the filter grid are refreshed, since their values changed in init
        // mode; reUpdateEntry then resets the row bills.
        this.getView().updateView("fs_baseinfo1");
        this.getView().updateView("entryentityfilter");
        reUpdateEntry(billPk);
    }

    /**
     * 根据取值模式 显隐字段
     */
    private void refreshVisible() {
        // In query-defined mode the source and mapping fields are required, and the join relation
        // is visible and required only with more than one source bill. In the other mode those
        // fields are optional and the qing index model and dimension values are required.
        if (isQueryFuncDefine()) {
            ((FieldEdit) this.getControl("sourcebill")).setMustInput(true);

            ((FieldEdit) this.getControl("mapbill")).setMustInput(true);
            ((FieldEdit) this.getControl("billfield")).setMustInput(true);
            ((FieldEdit) this.getControl("billfieldv")).setMustInput(true);

            ((FieldEdit) this.getControl("measuremapbill")).setMustInput(true);
            ((FieldEdit) this.getControl("measuremapbillfield")).setMustInput(true);
            DynamicObjectCollection sourcebill = (DynamicObjectCollection) this.getModel().getValue("sourcebill");
            if (sourcebill.size() > 1) {
                this.getView().setVisible(Boolean.TRUE, "jointablerelation");
                ((FieldEdit) this.getControl("jointablerelation")).setMustInput(true);
            } else {
                this.getView().setVisible(Boolean.FALSE, "jointablerelation");
                ((FieldEdit) this.getControl("jointablerelation")).setMustInput(false);
            }
            ((FieldEdit) this.getControl("qingdimension")).setMustInput(false);
        } else {
            this.getView().setVisible(Boolean.FALSE, "jointablerelation");

            ((FieldEdit) this.getControl("sourcebill")).setMustInput(false);
            ((FieldEdit) this.getControl("jointablerelation")).setMustInput(false);
            ((FieldEdit) this.getControl("mapbill")).setMustInput(false);
            ((FieldEdit) this.getControl("billfield")).setMustInput(false);
            ((FieldEdit) this.getControl("billfieldv")).setMustInput(false);

            ((FieldEdit) this.getControl("measuremapbill")).setMustInput(false);
            ((FieldEdit) this.getControl("measuremapbillfield")).setMustInput(false);

            ((FieldEdit) this.getControl("qingindexmodelv")).setMustInput(true);
            ((FieldEdit) this.getControl("qingdimensionv")).setMustInput(true);
        }
    }

    /**
     * 必要维度 锁定联接字段在单据或者辅助数据类型的那里
     */
    private void refreshLockEntryDimension() {
        // linkfield is only used outside query-defined mode. A row's linkfield is enabled when its
        // dimension type matches the DATABASE scene or the ASSISTANTDATA type, and disabled for
        // any other type.
        if (!isQueryFuncDefine()) {
            DynamicObjectCollection collection = this.getModel().getEntryEntity("entryentitydimension");
            for (int i = 0; i < collection.size(); i++) {
                DynamicObject entry = collection.get(i);
                String dimensionType = entry.getString("dimension.dimensiontype");

                if (FAFDimensionTypeEnum.DATABASE.eqScene(dimensionType)) {
                    this.getView().setEnable(Boolean.TRUE, i, "linkfield");
                } else if (FAFDimensionTypeEnum.ASSISTANTDATA.eq(dimensionType)) {
                    this.getView().setEnable(Boolean.TRUE, i, "linkfield");
                } else {
                    this.getView().setEnable(Boolean.FALSE, i, "linkfield");
                }
            }
        }

        // The grid is refreshed in both modes, so callers that set values in init mode also rely
        // on this refresh.
        this.getView().updateView("entryentitydimension");
    }

    /**
     * 恢复为修改前的值
     */
    private void resetToOldValue(ChangeDataDTO dto) {
        // The restore runs in init mode with the model marked unchanged, so it fires no new
        // confirm. After the JSON round trip, a basedata old value is a Map with "id", and a
        // multi-basedata one is a List of rows each holding an "fbasedataid" Map. Any other value
        // is set back as it is.
        this.getModel().beginInit();
        this.getModel().setDataChanged(false);
        Object oldValue = dto.getOldValue();
        if (oldValue instanceof Map) {
            this.getModel().setValue(dto.getPropName(), ((Map<?, ?>) oldValue).get("id"));
        } else if (oldValue instanceof List) {
            Object[] array =
                    ((List<?>) oldValue)
                            .stream()
                            .map(
                                    o -> ((Map<?, ?>) ((Map<?, ?>) o).get("fbasedataid")).get("id"))
                            .toArray();
            this.getModel().setValue(dto.getPropName(), array);
        } else {
            this.getModel().setValue(dto.getPropName(), oldValue);
        }
        this.getModel().endInit();
        this.getView().updateView(dto.getPropName());
    }

    /**
     * 清空维度和度量分录，重新设置必要维度
     */
    private void clearAndResetEntry() {
        // 必要维度
        this.getModel().beginInit();
        // Both entries are emptied. Two dimension rows are created with fresh global ids and
        // necessitydim "0" and "1"; they are the organization and period rows that beforeF7Select
        // and beforeDoOperation protect.
        this.getModel().deleteEntryData("entryentitydimension");
        this.getModel().deleteEntryData("entryentitymeasure");
        TableValueSetter tvs = new TableValueSetter();
        tvs.addField("id", new Object[]{DB.genGlobalLongId(), DB.genGlobalLongId()});
        tvs.addField("necessitydim", new Object[]{"0", "1"});
        ((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow("entryentitydimension", tvs);
        this.getModel().endInit();

        this.getView().updateView("entryentitymeasure");
        this.getView().updateView("entryentitydimension");
    }

    /**
     * 给对象列表传入多个单据
     */
    private String buildInitJoinTableRelation(String value) {
        // An existing relation is kept, and each current source bill's id and name is put into its
        // bill map, so the dialog can list the bills to join.
        JoinTableRelation relation;
        if (StringUtils.isEmpty(value)) {
            relation = new JoinTableRelation();
        } else {
            relation = SerializationUtils.fromJsonString(value, JoinTableRelation.class);
        }
        DynamicObjectCollection sourcebill = (DynamicObjectCollection) this.getModel().getValue("sourcebill");
        for (DynamicObject dynamicObject : sourcebill) {
            DynamicObject fbasedataid = dynamicObject.getDynamicObject("fbasedataid");
            relation.getBillMap().put(fbasedataid.getString("id"), fbasedataid.getString("name"));
        }
        return SerializationUtils.toJsonString(relation);
    }

    /**
     * 构造单据匹配的分录传值
     */
    private void fillMatchentryentity(MatchParam param, String entryKey) {
        // The match starts from the join relation's first left field when it lies on an entry. The
        // other dimension rows, then the measure rows, each overwrite it when their picked field
        // lies on an entry, so the last match wins and the current row is skipped.
        int rowIndex = this.getModel().getEntryCurrentRowIndex(entryKey);
        String jointablerelationv = (String) this.getModel().getValue("jointablerelationv");
        if (StringUtils.isNotEmpty(jointablerelationv)) {
            JoinTableRelation relation = SerializationUtils.fromJsonString(jointablerelationv, JoinTableRelation.class);
            String firstLeftFieldByEntry = relation.findFirstLeftFieldByEntry();
            if (StringUtils.isNotBlank(firstLeftFieldByEntry)) {/*第一个是分录字段*/
                param.setMatchEntryBill(relation.getFirstleftbill());
                param.setMatchEntryEntity(firstLeftFieldByEntry);
            }
        }
        DynamicObjectCollection entryentitydimension = this.getModel().getEntryEntity("entryentitydimension");
        for (int i = 0; i < entryentitydimension.size(); i++) {
            DynamicObject dynamicObject = entryentitydimension.get(i);
            if (Objects.equals("entryentitydimension", entryKey) && i == rowIndex) {/*自己不算*/
                continue;
            }
            String billfieldv = dynamicObject.getString("billfieldv");
            String mapbill = dynamicObject.getString("mapbill.id");
            if (mapbill != null && billfieldv != null) {
                String entryEntity = new EntityFieldTreeBuilderImpl(mapbill).parseEntryEntity(billfieldv);
                if (StringUtils.isNotBlank(entryEntity)) {/*第一个是分录字段*/
                    param.setMatchEntryBill(mapbill);
                    param.setMatchEntryEntity(entryEntity);
                }
            }
        }
        DynamicObjectCollection entryentitymeasure = this.getModel().getEntryEntity("entryentitymeasure");
        for (int i = 0; i < entryentitymeasure.size(); i++) {
            DynamicObject dynamicObject = entryentitymeasure.get(i);
            if (Objects.equals("entryentitymeasure", entryKey) && i == rowIndex) {/*自己不算*/
                continue;
            }
            String measuremapbill = dynamicObject.getString("measuremapbill.id");
            String measuremapbillfieldv = dynamicObject.getString("measuremapbillfieldv");
            if (StringUtils.isNotEmpty(measuremapbill) && StringUtils.isNotEmpty(measuremapbillfieldv)) {
                String entryEntity = new EntityFieldTreeBuilderImpl(measuremapbill).parseEntryEntity(measuremapbillfieldv);
                if (StringUtils.isNotBlank(entryEntity)) {
                    /*第一个是分录字段*/
                    param.setMatchEntryBill(measuremapbill);
                    param.setMatchEntryEntity(entryEntity);
                } else {
                    // A measure row whose field is on the head clears any entry match found so
                    // far; a later row can set it again.
                    param.setMatchEntryBill("");
                    param.setMatchEntryEntity("");
                }
            }
        }
        // For a measure pick that is bound to an entry, head fields are left out of the match.
        if (Objects.equals("entryentitymeasure", entryKey) && StringUtils.isNotEmpty(param.getMatchEntryEntity())) {
            param.setMatchHead("false");//取度量上的模型时不含表头字段
        }
    }

    /**
     * Returns null after showing a tip, and callers cancel the lookup on null.
     */
    private DynamicObject getFsystem() {
        DynamicObject dy = (DynamicObject) this.getModel().getValue("system");
        if (dy == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择“分析体系”。", "GetValueModelEdit_11", "macc-faf-formplugin", new Object[0]));
            return null;
        }
        return dy;
    }

    /**
     * 多选F7关闭后回调到本插件，以属性名作为回调标识
     */
    private void showF7CloseCallBack(BeforeF7SelectEvent evt) {
        // Only list pickers get the callback. Its id is the property name, which closedCallBack
        // checks, and clearing the preselected rows stops the picker from recalling an earlier
        // selection.
        FormShowParameter fsp = evt.getFormShowParameter();
        if (fsp instanceof ListShowParameter) {
            CloseCallBack closeCallBack = new CloseCallBack(this, evt.getProperty().getName());
            fsp.setCloseCallBack(closeCallBack);
            /*清除记忆效果*/
            ((ListShowParameter) fsp).setSelectedRows(new Object[0]);
        }
    }

    /**
     * 生成分录数据以便后续保存
     */
    private void filldatas(JoinTableDTO dto, String entryentityKey) {
        // Values are read by the layout keys, so ".id" keys store the basedata id. A blank cell
        // throws when its field is required or is billfield or measuremapbillfield. The message
        // uses a 1-based row, so a blank third row reports row 3.
        String[] rowMeta = initRowMetaMap.get(entryentityKey);
        DynamicObjectCollection entryentityfilter = this.getModel().getDataEntity(true).getDynamicObjectCollection(entryentityKey);
        List<Object[]> datas = new ArrayList<>(entryentityfilter.size());
        for (int row = 0; row < entryentityfilter.size(); row++) {
            DynamicObject dynamicObject = entryentityfilter.get(row);
            Object[] objects = new Object[rowMeta.length];
            for (int i = 0; i < rowMeta.length; i++) {
                String field = rowMeta[i];
                objects[i] = dynamicObject.get(field);
                if (StringUtils.isBlank(objects[i])) {/*校验是否为空*/
                    IDataEntityProperty property = this.getModel().getProperty(field);
                    if (property instanceof FieldProp) {
                        if (((FieldProp) property).isMustInput() || Objects.equals("billfield", field) || Objects.equals("measuremapbillfield", field)) {
                            throw new KDBizException(String.format(ResManager.loadKDString("第%1$s行，“%2$s”值不能为空。", "GetValueModelEdit_12", "macc-faf-formplugin", new Object[0]), row + 1, property.getDisplayName()));
                        }
                    }
                }
            }
            datas.add(objects);
        }
        // The layout is stored with the rows, so beforeBindData can map the columns back even if
        // initRowMetaMap later changes.
        dto.getRowMetaMap().put(entryentityKey, rowMeta);
        dto.getDatasMap().put(entryentityKey, datas);
    }

    /**
     * Collects the source bill ids in order, both join relation fields, the three entries and the
     * cached period parameters. The entries are validated through filldatas, so this can throw.
     */
    private JoinTableDTO buildJoinTableDTO() {
        JoinTableDTO dto = new JoinTableDTO();
        DynamicObjectCollection collection = (DynamicObjectCollection) this.getModel().getValue("sourcebill");
        for (DynamicObject dynamicObject : collection) {
            dto.getSourcebill().add(dynamicObject.get("fbasedataid_id"));
        }
        dto.setJointablerelation((String) this.getModel().getValue("jointablerelation"));
        dto.setJointablerelationv((String) this.getModel().getValue("jointablerelationv"));
        filldatas(dto, "entryentityfilter");
        filldatas(dto, "entryentitydimension");
        filldatas(dto, "entryentitymeasure");
        String periodMatchParam = getPageCache().get("periodMatchParam");
        if (StringUtils.isNotEmpty(periodMatchParam)) {
            dto.setPeriodMatchParam(SerializationUtils.<MatchParam>fromJsonString(periodMatchParam, MatchParam.class));
        }
        return dto;
    }

    /**
     * 检查是否被引用，引用则锁定分析体系和取值模式
     */
    private void refreshLock() {
        // An id of 0 means an unsaved record and skips the lookup. A referenced record has system
        // and sourcedatatype disabled and "reference" set in the page cache.
        Long id = (Long) this.getModel().getValue("id");
        if (0 != id && BaseDataRefrenceHelper.isRefrenced(this.getView().getEntityId(), id)) {
            this.getView().setEnable(Boolean.FALSE, "system", "sourcedatatype");
            this.getPageCache().put("reference", "true");
        }
    }

    /**
     * 弹出查看数据列表
     */
    private void showViewData() {
        // Viewing needs a saved record (pk above 0) with no unsaved changes. validToUse may throw,
        // which is shown as a notification, and otherwise the model's table opens as a list in a
        // new main tab.
        Long pkValue = (Long) this.getModel().getDataEntity().getPkValue();
        if (pkValue > 0 && !this.getModel().getDataChanged()) {
            try {
                try {
                    GetValueModelBusinessDynamic businessDynamic = GetValueModelBusinessDynamic.create(this.getModel().getDataEntity(false));
                    businessDynamic.validToUse();

                    ListShowParameter lsp = new ListShowParameter();
                    lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    lsp.setBillFormId(businessDynamic.getTableNumber());
                    lsp.setFormId("bos_list");
                    this.getView().showForm(lsp);
                } catch (Exception ex) {
                    ViewHelper.showNotification(getView(), "", ex);
                }
            } catch (Exception ex) {
                ViewHelper.showNotification(getView(), "", ex);
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请先保存。", "GetValueModelEdit_13", "macc-faf-formplugin", new Object[0]));
        }
    }

}
