/*
 * Edits one analysis dimension record. It checks permission before the form opens and fills
 * defaults for new data. It keeps the field grid "dimensionentryentity" in step with the dimension
 * type and source. A type change clears old values and refills the grid with a preset field list;
 * a source change rebuilds the grid from that entity's metadata and derives the grouping fields
 * "typefield" and "grouptype" from its base-data properties. Binding reapplies must-input flags
 * and locks and then clears the data-changed flag. Saving an existing enum-type dimension asks for
 * confirmation first, and a successful save refreshes the parent page.
 */
package kd.macc.faf.system;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.SaveAndNew;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.field.ItemClassTypeEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.macc.faf.designer.FAFEntityMetadata;
import kd.macc.faf.designer.FAFRefPropsEdit;
import kd.macc.faf.enums.FAFDimensionTypeEnum;
import kd.macc.faf.enums.ImportSystemSourceTypeEnum;
import kd.macc.faf.helper.OrgHelper;

/**
 * The plugin is its own F7 listener, so the pickers for the dimension source and group fields both
 * pass through beforeF7Select.
 */
public class FAFDimensionEdit extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final Log logger = LogFactory.getLog(FAFDimensionEdit.class);
    private static final String FIELD_SYSTEM = "system";
    private static final String FIELD_DIMENSIONTYPE = "dimensiontype";
    private static final String FIELD_DIMENSIONSOURCE = "dimensionsource";
    private static final String IS_DEFAULT_PRESET = "isdefault";
    private static final String FIELD_ASSISTANTSOURCE = "assistantsource";
    private static final String FIELD_TYPEFIELD = "typefield";
    private static final String FIELD_GROUP_TYPE = "grouptype";
    private static final String FIELD_GROUP = "group";
    /**
     * Grid with one row per displayed field, holding the field's display name, number and data
     * type in the three columns named below.
     */
    private static final String ENTRY_ENTITY = "dimensionentryentity";
    private static final String ENTRY_ENTITYENUMS = "entryentityenums";
    private static final String E_FIELD_FIELDNAME = "fieldname";
    private static final String E_FIELD_FIELDNUMBER = "fieldnumber";
    private static final String E_FIELD_DATATYPE = "datatype";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // Only a FormShowParameter source is checked; opening is cancelled with the helper's
        // message when permission for "pa_anasystemsetting" is missing.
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
    public void registerListener(EventObject evt) {

        // Only the dimension source picker gets a filter in beforeF7Select; the group picker is
        // registered but passes through unchanged.
        BasedataEdit fieldDimensionsourceEdit = (BasedataEdit) this.getView().getControl(FIELD_DIMENSIONSOURCE);
        fieldDimensionsourceEdit.addBeforeF7SelectListener(this);

        BasedataEdit fieldgroupEdit = (BasedataEdit) this.getView().getControl(FIELD_GROUP);
        fieldgroupEdit.addBeforeF7SelectListener(this);

        // Clicks on this toolbar arrive in itemClick, where only the "newentry" item is handled.
        addItemClickListeners("advcontoolbarap");

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // A nonzero system id passed by the caller fixes the system and disables the field; with
        // no id or zero, the user picks the system.
        Long systemId = (Long) this.getView().getFormShowParameter().getCustomParam("system");
        if (systemId != null && systemId != 0) {
            this.getModel().setValue(FIELD_SYSTEM, systemId);
            this.getView().setEnable(false, FIELD_SYSTEM);
        }
        // New records start as database-type dimensions, so the flags are set to match that type:
        // the dimension source is required and the assistant source is not.
        this.getModel().setValue(FIELD_DIMENSIONTYPE, FAFDimensionTypeEnum.DATABASE.getCode());
        FieldEdit edit = this.getControl(FIELD_DIMENSIONSOURCE);
        edit.setMustInput(true);
        edit = this.getControl(FIELD_ASSISTANTSOURCE);
        edit.setMustInput(false);
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        // Clears the changed flag so that the values copied in are not counted as user edits.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // For database and auxiliary data types the grouping caption or grouping fields are synced
        // to the current source before binding. When the saved typefield still matches, only the
        // caption changes.
        String code = (String) this.getModel().getValue(FIELD_DIMENSIONTYPE);
        if (FAFDimensionTypeEnum.DATABASE.eqScene(code) || FAFDimensionTypeEnum.ASSISTANTDATA.eqScene(code)) {
            setTypefieldBySource((DynamicObject) this.getModel().getValue(FIELD_DIMENSIONSOURCE));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Flags first, then locks, then the changed flag is cleared, because setTypefieldBySource
        // in beforeBindData may have written model values.
        setCtrlMustInput();
        lockCtrls();
        this.getModel().setDataChanged(false);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        // Only a Save with pending changes is intercepted.
        if (operate instanceof Save && this.getModel().getDataChanged()) {
            String code = (String) this.getModel().getValue(FIELD_DIMENSIONTYPE);
            Long pkValue = (Long) this.getModel().getDataEntity().getPkValue();
            // Applies only to saved (pk above zero) enum-type dimensions. An operation whose
            // "sourceName" parameter is "MessageCallBackType" skips the prompt, so it is not asked
            // again.
            if (FAFDimensionTypeEnum.DENUMS.eqScene(code) && pkValue > 0
                    && !"MessageCallBackType".equals(operate.getParameter().get("sourceName"))) {
                // The operation goes to the confirm listener under callback id "contentChange"
                // with its "ishasright" option variable removed. The current run is cancelled.
                operate.getOption().removeVariable("ishasright");
                this.getView().showConfirm(ResManager.loadKDString("保存枚举型维度后，需重新保存引用该维度的分析模型才可在模型中生效。",
                                "FAFDimensionEdit_6", "macc-faf-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                        ConfirmTypes.Default, new ConfirmCallBackListener("contentChange", operate));
                args.setCancel(true);
            }

        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        OperationResult operationResult = args.getOperationResult();
        if (args.getSource() instanceof Save && operationResult.isSuccess()) {
            // After a successful save the "nameChanged" page-cache flag set in propertyChanged is
            // reset to "false". The parent page is refreshed on every successful Save, whether or
            // not the name changed.
            String nameChanged = (String) this.getPageCache().get("nameChanged");
            if ("true".equals(nameChanged)) {
                try {
                    this.getPageCache().put("nameChanged", "false");
                } catch (Exception exception) {
                    throw new KDBizException(new ErrorCode("", exception.getMessage()), new Object[]{exception.getMessage(), exception});
                }
            }
            FAFAnalysisSystemConfigEdit.refreshParentPageAfterSave(this.getView());
        }

        // After a successful save-and-new, the controls disabled by lockCtrls are enabled again.
        if (args.getSource() instanceof SaveAndNew && operationResult.isSuccess()) {
            unlockCtrls();
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        // Only the first entry of the change set is read.
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (propName) {
            case FIELD_DIMENSIONTYPE:
                dimensionTypeChange(e.getChangeSet()[0]);
                break;
            case FIELD_DIMENSIONSOURCE:
                dimensionSourceChanged((DynamicObject) newValue);
                break;
            case "number":
                // Numbers are stored lowercase, e.g. "Cost01" becomes "cost01".
                String number = (String)this.getModel().getValue("number");
                number = StringUtils.lowerCase(number);
                this.getModel().setValue("number",number);
                break;
            case "name":
                Object oldValue = e.getChangeSet()[0].getOldValue();

                // The comparison is null-safe, so clearing the name or filling an empty one also
                // marks it changed.
                if (!ObjectUtils.nullSafeEquals(oldValue,newValue)) {
                    this.getPageCache().put("nameChanged","true");
                }
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String operationKy = evt.getItemKey();
        // getDimensionSourceNumber returns "" for types other than database and auxiliary data,
        // and for a database type with no source. Either case shows the tip instead of opening the
        // picker.
        if (operationKy.equals("newentry")) {
            String entityNumber = getDimensionSourceNumber();
            if (StringUtils.isEmpty(entityNumber)) {
                getView().showTipNotification(ResManager.loadKDString("请按要求填写“维度来源”。", "FAFDimensionEdit_5", "macc-faf-formplugin",
                        new Object[0]));
                return;
            }
            // The picker gets the grid's current field numbers as the selection and the lock list
            // from getLockFieldNumbers. Its result returns to closedCallBack under action id
            // "propertyEdit".
            List<String> list = getSelectValue();

            List<String> lockFieldNumbers = getLockFieldNumbers();
            FAFRefPropsEdit.openF7(this,
                    ResManager.loadKDString("分析模型显示字段", "FAFDimensionEdit_0", "macc-faf-formplugin", new Object[0]),
                    entityNumber, list, lockFieldNumbers, "propertyEdit");
        }

    }

    /**
     * Returns the field numbers of the stored entry rows only when the record has stored rows and
     * is referenced elsewhere; otherwise it returns an empty list. An unsaved record has no stored
     * rows, so nothing is locked.
     */
    private List<String> getLockFieldNumbers() {
        Long pkId = (Long) this.getModel().getValue("id");
        List<String> fieldNumbers = new ArrayList<>(4);
        DynamicObjectCollection fieldDys = QueryServiceHelper.query("pa_dimension",
                "dimensionentryentity.fieldnumber", new QFilter("id", "=", pkId).toArray());
        if (!CollectionUtils.isEmpty(fieldDys)) {
            boolean isRef = BaseDataRefrenceHelper.isRefrenced(this.getModel().getDataEntityType().getName(), pkId);
            if (isRef) {
                fieldNumbers = fieldDys.stream()
                        .map(dy -> dy.getString("dimensionentryentity.fieldnumber"))
                        .collect(Collectors.toList());
            }
        }
        return fieldNumbers;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        if (key.equals("dimensionsource")) {
            // Only entities whose "modeltype" is "BaseFormModel" can be chosen as a dimension
            // source.
            evt.addCustomQFilter(new QFilter("modeltype", "=", "BaseFormModel"));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // The returned "RefProps" list rebuilds the grid, in the list's order, for the current
        // source. The changed flag is cleared afterwards.
        if ("propertyEdit".equalsIgnoreCase(e.getActionId()) && e.getReturnData() != null) {
            Map<String, Object> returnData = (Map)e.getReturnData();
            List<String> refProps = (List)returnData.get("RefProps");
            resetEntryEntity(getDimensionSourceNumber(), refProps);

            this.getModel().setDataChanged(false);
        }
    }

    /**
     * clearOldValue runs first, so every type starts from an empty grid and empty sources.
     * Auxiliary data then gets number and name from "bos_assistantdata_detail". Period gets ten
     * fields from "pa_analysisperiod" and has its source set to that entity. Other types keep the
     * cleared state.
     */
    private void dimensionTypeChange(ChangeData changeData) {
        clearOldValue();
        switch (FAFDimensionTypeEnum.getEnum((String)changeData.getNewValue())) {
            case ASSISTANTDATA:
                resetEntryEntity("bos_assistantdata_detail", getDefaultRefProps());
                break;
            case PERIOD:
                resetEntryEntity("pa_analysisperiod", getPeriodRefProps());
                resetEntryEntityEnums();
                this.getModel().setValue(FIELD_DIMENSIONSOURCE, "pa_analysisperiod");
                break;
            default:
                break;
        }
        setCtrlMustInput();
    }

    private void clearOldValue() {
        // A null entity number makes resetEntryEntity only delete rows. The enum grid is left with
        // one blank row.
        resetEntryEntity(null, getDefaultRefProps());
        resetEntryEntityEnums();
        this.getModel().setValue(FIELD_DIMENSIONSOURCE, null);
        this.getModel().setValue(FIELD_ASSISTANTSOURCE, null);
    }

    /**
     * Database type returns the selected source's id, which serves as the entity number. Auxiliary
     * data returns the fixed auxiliary entity, and any other type returns "".
     */
    private String getDimensionSourceNumber() {
        String code = (String) this.getModel().getValue(FIELD_DIMENSIONTYPE);
        if (FAFDimensionTypeEnum.DATABASE.eqScene(code)) {
            return (String) this.getModel().getValue(FIELD_DIMENSIONSOURCE + "_id");
        } else if (FAFDimensionTypeEnum.ASSISTANTDATA.eqScene(code)) {
            return "bos_assistantdata_detail";
        }
        return "";
    }

    private void dimensionSourceChanged(DynamicObject newValue) {

        String code = (String) this.getModel().getValue(FIELD_DIMENSIONTYPE);
        // Only the database type rebuilds the grid from the new source. The source's pk is cast to
        // String and used as the entity number, and a null source empties the grid.
        if (FAFDimensionTypeEnum.DATABASE.eq(code)) {
            resetEntryEntity(newValue == null ? null : (String)newValue.getPkValue(), getDefaultRefProps());
        }
        // The grouping fields are rederived for every type, and a null source clears them.
        setTypefieldBySource(newValue);
        setCtrlMustInput();
    }

    private void setTypefieldBySource(DynamicObject newValue) {
        if (newValue != null) {
            ItemClassTypeEdit ctrlGroupTYpe = getControl(FIELD_GROUP_TYPE);
            ItemClassTypeProp itemClassTypeProp = (ItemClassTypeProp)ctrlGroupTYpe.getProperty();
            List<ValueMapItem> comboItems = itemClassTypeProp.getComboItems();
            // The combo items of the "grouptype" property list the allowed pairs of base entity id
            // and field name. The first base-data property of the source entity that matches a
            // pair is used.
            Optional<BasedataProp> op = getBasedataProps((String)newValue.getPkValue(), new HashSet<>(comboItems));
            if (op.isPresent()) {
                String saveFieldName = (String)this.getModel().getValue(FIELD_TYPEFIELD);
                String selectFieldName = op.get().getName();
                // When the saved typefield equals the match, only the caption is refreshed, so the
                // existing group value survives. Otherwise setNewTypefield overwrites the grouping
                // fields and clears the group.
                if (StringUtils.equals(saveFieldName, selectFieldName)) {
                    ItemClassEdit edit = this.getControl(FIELD_GROUP);
                    edit.setCaption(op.get().getDisplayName());
                } else {
                    setNewTypefield(op.get());
                }
            } else {
                setNewTypefield(null);
            }

        } else {
            setNewTypefield(null);
        }
    }

    private void setNewTypefield(BasedataProp basedataProp) {
        if (basedataProp != null) {
            ItemClassEdit edit = this.getControl(FIELD_GROUP);
            edit.setCaption(basedataProp.getDisplayName());
            // typefield stores the property name and grouptype stores its base entity id, e.g. a
            // matched property "x" based on entity "y" gives typefield "x" and grouptype "y".
            this.getModel().setValue(FIELD_TYPEFIELD, basedataProp.getName());
            this.getModel().setValue(FIELD_GROUP_TYPE, basedataProp.getBaseEntityId());
        } else {
            this.getModel().setValue(FIELD_TYPEFIELD, null);
            this.getModel().setValue(FIELD_GROUP_TYPE, null);
        }
        // The group is cleared in both branches, including when the same property is set again.
        this.getModel().setValue(FIELD_GROUP, null);
    }

    private Optional<BasedataProp> getBasedataProps(String number, HashSet<ValueMapItem> set) {
        // Properties are scanned in metadata order, and findFirst keeps the first match.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(number);
        return dataEntityType.getProperties().stream()
                .filter(property -> (property instanceof BasedataProp && contains(set, (BasedataProp) property)))
                .map(property -> (BasedataProp) property).findFirst();
    }

    private boolean contains(HashSet<ValueMapItem> set, BasedataProp prop) {
        for (ValueMapItem item : set) {
            // Both parts must agree: the item's value equals the property's base entity id, and
            // the item's name text equals the property name.
            if (item.getValue().equals(prop.getBaseEntityId()) && item.getName().toString().equals(prop.getName())) {
                return true;
            }
        }
        return false;
    }

    private void setCtrlMustInput() {
        // The group field is shown and required only while "grouptype" is non-empty.
        String value = (String) this.getModel().getValue(FIELD_GROUP_TYPE);
        boolean notEmptyType = StringUtils.isNotEmpty(value);
        setMustInput(FIELD_GROUP, notEmptyType);
        this.getView().setVisible(notEmptyType, FIELD_GROUP);

        String code = (String)this.getModel().getValue(FIELD_DIMENSIONTYPE);

        // Database type requires the dimension source, auxiliary data requires the assistant
        // source, and every other type requires neither.
        if (FAFDimensionTypeEnum.DATABASE.eqScene(code)) {
            setMustInput(FIELD_DIMENSIONSOURCE, true);
            setMustInput(FIELD_ASSISTANTSOURCE, false);
        } else if (FAFDimensionTypeEnum.ASSISTANTDATA.eqScene(code)) {
            setMustInput(FIELD_DIMENSIONSOURCE, false);
            setMustInput(FIELD_ASSISTANTSOURCE, true);
        } else {
            setMustInput(FIELD_DIMENSIONSOURCE, false);
            setMustInput(FIELD_ASSISTANTSOURCE, false);
        }
    }

    private void setMustInput(String key, boolean mustInput) {
        FieldEdit edit = this.getControl(key);
        edit.setMustInput(mustInput);
    }

    private void lockCtrls() {
        // Only saved records (pk above zero) are locked. This method only disables controls; the
        // checks add up, so a referenced preset is disabled by both of its rules.
        Long pkValue = (Long) this.getModel().getDataEntity().getPkValue();
        if (pkValue > 0) {
            Boolean isDefault = (Boolean)this.getModel().getValue(IS_DEFAULT_PRESET);
            if (Boolean.TRUE.equals(isDefault)) {
                this.getView().setEnable(false, "number", FIELD_SYSTEM, FIELD_DIMENSIONTYPE);
            } else {
                this.getView().setEnable(false, FIELD_SYSTEM);
            }
            // Once another record references this dimension, the fields that decide what it points
            // to can no longer change.
            if (BaseDataRefrenceHelper.isRefrenced("pa_dimension", pkValue)) {
                this.getView().setEnable(false, "number", FIELD_SYSTEM, FIELD_DIMENSIONTYPE,
                        FIELD_DIMENSIONSOURCE, FIELD_ASSISTANTSOURCE, "datetype");
            }
            String systemSource = (String)this.getModel().getValue("systemsource");
            // Dimensions whose "systemsource" is the BCM or EPM import code keep their number,
            // type and source fixed.
            if (ImportSystemSourceTypeEnum.BCM.getCode().equals(systemSource)
                    || ImportSystemSourceTypeEnum.EPM.getCode().equals(systemSource)) {
                this.getView().setEnable(false, "number", FIELD_DIMENSIONTYPE,
                        FIELD_DIMENSIONSOURCE);
            }

        }
    }

    private void unlockCtrls() {
        // Re-enables every control that lockCtrls can disable, plus "name".
        this.getView().setEnable(true, "number", "name", FIELD_SYSTEM, FIELD_DIMENSIONTYPE,
                FIELD_DIMENSIONSOURCE, FIELD_ASSISTANTSOURCE, "datetype");

    }

    private void resetEntryEntity(String entityNumber, List<String> refProps) {
        // Existing rows are always deleted. A null entity or null field list leaves the grid
        // empty.
        this.getModel().deleteEntryData(ENTRY_ENTITY);
        if (entityNumber == null || refProps == null) {
            return;
        }

        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        // Rows are created in one batch between beginInit and endInit. updateView then redraws the
        // grid.
        model.beginInit();
        TableValueSetter vs = new TableValueSetter(new String[0]);
        vs.addField(E_FIELD_FIELDNAME, new Object[0]);
        vs.addField(E_FIELD_FIELDNUMBER, new Object[0]);
        vs.addField(E_FIELD_DATATYPE, new Object[0]);
        FAFEntityMetadata metadata = new FAFEntityMetadata(entityNumber);
        // Fields the metadata cannot resolve are logged and skipped. For example, refProps
        // "number", "name", "year" with no "year" field gives two rows.
        for (String refProp : refProps) {
            FAFEntityMetadata.RefFieldProp fprop = metadata.getRefFieldProp(refProp);
            if (fprop != null) {
                vs.addRow(new Object[] {fprop.getDisplayName(), fprop.getName(), fprop.getType()});
            } else {
                logger.info(entityNumber + " not get RefFieldProp" + refProp);
            }
        }
        model.batchCreateNewEntryRow(ENTRY_ENTITY, vs);
        model.endInit();
        this.getView().updateView(ENTRY_ENTITY);

    }

    private void resetEntryEntityEnums() {
        this.getModel().deleteEntryData(ENTRY_ENTITYENUMS);
        // The enum grid is reset to a single empty row instead of being left empty.
        this.getModel().createNewEntryRow(ENTRY_ENTITYENUMS);
    }

    private List<String> getDefaultRefProps() {
        return Arrays.asList("number", "name");
    }

    private List<String> getPeriodRefProps() {
        // The ten fields shown for the period type.
        return Arrays.asList("number", "name", "year", "semiannual", "quarter", "month", "yquarter", "ymonth", "isadjust", "hierarchical");
    }

    private List<String> getSelectValue() {
        // Field numbers of the current grid rows, in row order; the picker uses them as its
        // selection.
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("dimensionentryentity");
        return entryEntity.stream().map(field -> field.getString("fieldnumber")).collect(Collectors.toList());
    }
}
