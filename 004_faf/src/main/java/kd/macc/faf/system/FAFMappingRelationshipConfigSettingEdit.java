/*
 * Form plugin for a popup that edits mapping rows between the source and target dimensions chosen
 * on the parent form. Because the grid's columns depend on those dimensions, it extends the entry
 * entity type in getEntityType, registers a runtime edit control per dimension in initialize, and
 * sends a matching column layout to the client in afterCreateNewData before loading rows. Rows are
 * read from JSON text stored in the parent's entry and re-keyed to the current dimensions, with
 * placeholder values for any dimension the stored JSON lacks. Toolbar items copy selected rows or
 * fill one cell's value downward, and basedata pickers are filtered by each dimension's group or
 * source system. Every dimension lookup re-reads the parent form's model.
 */
package kd.macc.faf.system;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.entity.property.AccountProp;
import kd.bos.ext.fi.metadata.field.AccountField;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.tree.TreeFilterParameter;
import kd.macc.faf.bservice.helper.ViewHelper;
import kd.macc.faf.dto.FAFMappingDimensionDTO;
import kd.macc.faf.dto.FAFMappingRelationShipDTO;
import kd.macc.faf.enums.DimensionTypeEnum;
import kd.macc.faf.enums.ImportSystemSourceTypeEnum;
import kd.macc.faf.enums.RelationShipMappingDimensionEnum;
import kd.macc.faf.helper.FAFDimensionHelper;
import kd.macc.faf.helper.FAFMappingRelationShipDataHelper;
import kd.macc.faf.util.M;

/**
 * 映射关系设置弹窗：按父页面选择的源维度和目标维度动态构建分录列并编辑映射数据
 */
public class FAFMappingRelationshipConfigSettingEdit extends AbstractFormPlugin implements
                                                                                BeforeF7SelectListener {

    /**
     * Key of the entry entity and its grid on this form; the parent model's entry is read under
     * the same key when loading stored rows.
     */
    private static final String ENTRY_ENTITY = "entryentity";

    /**
     * Adds two things: a detail-view blocker on the picker of every database-type dimension
     * imported from BCM, and a click listener on the toolbar. Any exception is rethrown as a
     * KDBizException carrying the cause's message when there is a cause, otherwise its own
     * message.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        try {
            // 合并维度类型的基础资料禁止查看详情
            IFormView view = this.getView();
            // The cast assumes getControl returns a BasedataEdit for each such field number;
            // buildRunTimeFieldMeta builds BasedataEdit controls for DATABASE dimensions. Source
            // and target dimensions are both scanned, in that order.
            this.getAllDimensionDTOs().stream()
                .filter(dimensionDto -> DimensionTypeEnum.DATABASE == DimensionTypeEnum.getEnum(dimensionDto.getType()))
                .filter(dimensionDto -> ImportSystemSourceTypeEnum.BCM == dimensionDto.getImportSystemSourceTypeEnum())
                    .map(dimensionDto -> (BasedataEdit) view.getControl(dimensionDto.getFieldNumber()))
                    .forEach(editControl -> editControl.addBeforeF7ViewDetailListener(
                            beforeF7ViewDetailEvent -> {
                                // Cancelling the event stops the detail form from opening; the tip
                                // tells the user why nothing happened.
                                beforeF7ViewDetailEvent.setCancel(true);
                                view.showTipNotification(
                                        ResManager.loadKDString("合并维度类型的基础资料不支持查看详情。",
                                                "FAFMappingRelationshipConfigSettingEdit_3", "macc-faf-formplugin"));
                            }));
            // Without this registration itemClick would never receive the copy or batchfill
            // buttons.
            this.addItemClickListeners("advcontoolbarap"); // 工具栏id
        } catch (Exception ex) {
            // Unwrapping the cause shows the underlying message rather than the wrapper's, for
            // example the text of an exception thrown inside a listener call.
            throw new KDBizException(ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage());
        }
    }

    /**
     * Dispatches the two toolbar buttons by item key; other keys fall through with no action.
     * Errors are rethrown the same way as in registerListener.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        try {
            String itemKey = evt.getItemKey();
            // 复制选中行
            if ("copy".equals(itemKey)) {
                copyRelationMappingRows();
            } else if ("batchfill".equals(itemKey)) { // 批量填充
                batchFillFocusField();
            }
        } catch (Exception e) {
            throw new KDBizException(e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
        }
    }

    /**
     * Copies the value of the focused cell to the same column in every row below it. Example:
     * focus on row 2 of 5 (zero-based) copies that row's value into rows 3 and 4; rows 0 and 1 are
     * left alone.
     */
    private void batchFillFocusField() {
        AbstractGrid.GridState entryState = ((EntryGrid) this.getControl(ENTRY_ENTITY)).getEntryState();
        int focusRow = entryState.getFocusRow();
        String focusField = entryState.getFocusField();
        // A negative row means no cell has focus; a blank field or the field value "0" is also
        // treated as no specific cell, so the user is asked to click a cell first.
        if (focusRow < 0 || StringUtils.isBlank(focusField) || "0".equals(focusField)) {
            getView().showTipNotification(ResManager.loadKDString("请先选择具体的单元格，再点击批量填充。",
                    "FAFMappingRelationshipConfigSettingEdit_5", "macc-faf-formplugin"));
            return;
        }

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
        DynamicObjectType dynamicObjectType = entryEntity.getDynamicObjectType();
        // The property is looked up by the focused field's key on the entry row type, so it also
        // covers the dimension properties added in getEntityType.
        DynamicProperty batchFillProperty = dynamicObjectType.getProperty(focusField);
        DynamicObject batchFilledValueDynamicObject = entryEntity.get(focusRow);
        Object batchFilledValue = batchFilledValueDynamicObject.get(focusField);
        // setValueFast writes straight onto each row object, which is why the grid has to be
        // refreshed afterwards.
        for (int i = focusRow + 1; i < entryEntity.size(); i++) {
            batchFillProperty.setValueFast(entryEntity.get(i), batchFilledValue);
        }

        // Sends the changed rows back to the client; without it the grid would keep showing the
        // old cell values.
        this.getView().updateView(ENTRY_ENTITY);
    }

    /**
     * Appends one new row per selected row and copies every property across, so duplicates land at
     * the end of the grid in selection order.
     */
    private void copyRelationMappingRows() {
        EntryGrid control = (EntryGrid) this.getControl(ENTRY_ENTITY);
        int[] selectedRows = control.getEntryState().getSelectedRows();
        // An empty selection stops here with a tip, which also guarantees the entry has at least
        // one row when entryEntity.get(0) is read further down.
        if (selectedRows.length <= 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择要复制的数据行。",
                    "FAFMappingRelationshipConfigSettingEdit_0", "macc-faf-formplugin"));
            return;
        }

        IDataModel model = this.getModel();
        // The copy is wrapped in beginInit and endInit so all the writes happen as model
        // initialization rather than as ordinary field edits.
        model.beginInit();

        // 新增与选中行数相同的分录行
        int[] createRows = this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, selectedRows.length);

        // The collection is fetched after the rows are created, so the indexes returned by
        // batchCreateNewEntryRow point into it; selectedRows[i] is copied into createRows[i].
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
        DynamicObjectType dynamicObjectType = entryEntity.get(0).getDynamicObjectType();
        DataEntityPropertyCollection properties = dynamicObjectType.getProperties();
        for (int i = 0; i < selectedRows.length; i++) {
            DynamicObject selectObj = entryEntity.get(selectedRows[i]);
            DynamicObject newObj = entryEntity.get(createRows[i]);

            // 设置值
            for (IDataEntityProperty property : properties) {
                // seq is skipped so each new row keeps the sequence number it got when it was
                // created instead of repeating the source row's number.
                if ("seq".equals(property.getName())) {
                    continue;
                }
                property.setValueFast(newObj, property.getValue(selectObj));
            }
        }

        // Closes the init block opened above, then refreshes the grid so the copied rows appear.
        model.endInit();
        getView().updateView(ENTRY_ENTITY);
    }

    /**
     * Runtime edit controls for the dimensions are built here; a failure is shown as a
     * notification instead of stopping the form from opening.
     */
    @Override
    public void initialize() {
        super.initialize();

        try {
            initRunTimeColumnMeta();
        } catch (Exception ex) {
            ViewHelper.showNotification(this.getView(), "", ex);
        }
    }

    /**
     * Order matters: the client columns must exist before rows are loaded, otherwise the loaded
     * values would have no dimension columns to show in.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        try {
            buildColumnUI();
            fillingColumnDataByParentInitialize();
        } catch (Exception ex) {
            ViewHelper.showNotification(this.getView(), "", ex);
        }
    }

    /**
     * After binding, either the grid or the empty-state panel is shown, and a parent opened in
     * view mode makes the popup read-only.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        try {
            setEmptyDimensionTips();

            // Disabling the entry blocks cell edits, and hiding the toolbar removes copy and batch
            // fill, so nothing can change rows while the parent is only being viewed.
            if (OperationStatus.VIEW.equals(this.getView().getParentView().getFormShowParameter().getStatus())) {
                // 父页面为查看状态
                this.getView().setEnable(false, ENTRY_ENTITY);
                this.getView().setVisible(false, "advcontoolbarap");
            }

        } catch (Exception ex) {
            ViewHelper.showNotification(this.getView(), "", ex);
        }
    }

    /**
     * The empty-state panel is shown only when both the source and the target dimension lists are
     * empty; one non-empty list is enough to show the grid.
     */
    private void setEmptyDimensionTips() {
        if (CollectionUtils.isEmpty(getSourceDimensions()) && CollectionUtils.isEmpty(getTargetDimensions())) {
            this.getView().setVisible(false, ENTRY_ENTITY);
            this.getView().setVisible(true, "emptyflex");
        } else {
            this.getView().setVisible(true, ENTRY_ENTITY);
            this.getView().setVisible(false, "emptyflex");
        }
    }

    /**
     * Source dimensions come first, then target; buildColumnUI and getEntityType both iterate in
     * this order, so columns follow it too.
     */
    private List<FAFMappingDimensionDTO> getAllDimensionDTOs() {
        List<FAFMappingDimensionDTO> dimensions = new ArrayList<>();
        dimensions.addAll(this.getSourceDimensions());
        dimensions.addAll(this.getTargetDimensions());
        return dimensions;
    }

    /**
     * Rebuilds this form's rows from the parent's stored entry; nothing is loaded when there is no
     * parent or when no stored row has both JSON texts.
     */
    private void fillingColumnDataByParentInitialize() {
        IDataModel parentModel = getParentModel();
        if (parentModel == null) {
            return;
        }

        // 取父页面分录上存储的json格式数据
        DynamicObjectCollection parentEntryEntity = (DynamicObjectCollection) parentModel.getEntryEntity(ENTRY_ENTITY);
        // 把json格式数据转为DTO结构
        FAFMappingRelationShipDTO fAFMappingRelationShipDTO = transferEntryJson2MappingDTO(parentEntryEntity);
        // rowCount counts only parent rows whose source and target JSON are both non-blank, so an
        // entry of nothing but blank rows ends here with an empty grid.
        int rowCount = fAFMappingRelationShipDTO.getRowCount();
        if (rowCount == 0) {
            return;
        }

        fillingColumnData(fAFMappingRelationShipDTO);
    }

    /**
     * Replaces all current rows with the rows held in the DTO; the existing entry data is deleted
     * first so a reload never stacks rows on top of old ones.
     */
    private void fillingColumnData(FAFMappingRelationShipDTO fAFMappingRelationShipDTO) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.deleteEntryData(ENTRY_ENTITY);
        model.beginInit();

        List<Map<String, Object>> sourceDimensionDataMapList = fAFMappingRelationShipDTO.getSourceDimensionDataMapList();
        List<Map<String, Object>> targetDimensionDataMapList = fAFMappingRelationShipDTO.getTargetDimensionDataMapList();
        // The TableValueSetter is keyed by the DTO's dimension field numbers, and each added row
        // is matched to those fields by position.
        TableValueSetter tableValueSetter = new TableValueSetter(fAFMappingRelationShipDTO.getAllDimNumbers());

        // 批量创建行
        for (int i = 0; i < fAFMappingRelationShipDTO.getRowCount(); i++) {
            // The maps were built as LinkedHashMaps in dimension order, so values() yields them in
            // that order. Example: source {a:1, b:2} and target {c:3} give the row [1, 2, 3].
            Object[] sourceDimArr = sourceDimensionDataMapList.get(i).values().toArray();
            Object[] targetDimArr = targetDimensionDataMapList.get(i).values().toArray();
            Object[] dimArr = new Object[sourceDimArr.length + targetDimArr.length];
            System.arraycopy(sourceDimArr, 0, dimArr, 0, sourceDimArr.length);
            System.arraycopy(targetDimArr, 0, dimArr, sourceDimArr.length, targetDimArr.length);
            tableValueSetter.addRow(dimArr);
        }
        // All rows are created in one batch call instead of one call per row.
        model.batchCreateNewEntryRow(ENTRY_ENTITY, tableValueSetter);

        model.endInit();
        this.getView().updateView(ENTRY_ENTITY);
    }

    /**
     * @param dynamicObjectCollection 父页面的分录数据
     */
    private FAFMappingRelationShipDTO transferEntryJson2MappingDTO(
            DynamicObjectCollection dynamicObjectCollection) {
        // Both lists grow in step: a row is added to both or to neither, so index i in each refers
        // to the same parent row.
        List<Map<String, Object>> sourceDimensionDataMapList = new ArrayList<>(dynamicObjectCollection.size());
        List<Map<String, Object>> targetDimensionDataMapList = new ArrayList<>(dynamicObjectCollection.size());

        // 当前的源维度和目标维度结构
        List<FAFMappingDimensionDTO> sourceDimensions = this.getSourceDimensions();
        List<FAFMappingDimensionDTO> targetDimensions = this.getTargetDimensions();

        // Parent rows keep one JSON object for the source side and one for the target side; a row
        // with either text blank is skipped completely.
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            String sourceDimJson = dynamicObject.getString("sourcedimtext");
            String targetDimJson = dynamicObject.getString("targetdimtext");
            if (StringUtils.isBlank(sourceDimJson) || StringUtils.isBlank(targetDimJson)) {
                continue;
            }

            // 存储结构是有序的，key为维度number
            Map<String, Object> oldSourceDimDataMap =
                    JSON.parseObject(sourceDimJson, new TypeReference<LinkedHashMap<String, Object>>() {
                    });
            Map<String, Object> oldTargetDimDataMap =
                    JSON.parseObject(targetDimJson, new TypeReference<LinkedHashMap<String, Object>>() {
                    });

            // 把原来的转成新的维度格式
            Map<String, Object> newSourceDimDataMap =
                    transferOldDimMapToNewDimMap(oldSourceDimDataMap, sourceDimensions);
            Map<String, Object> newTargetDimDataMap =
                    transferOldDimMapToNewDimMap(oldTargetDimDataMap, targetDimensions);

            sourceDimensionDataMapList.add(newSourceDimDataMap);
            targetDimensionDataMapList.add(newTargetDimDataMap);
        }

        // The DTO is given the current dimension lists rather than whatever the stored JSON
        // contained, so columns follow today's configuration.
        FAFMappingRelationShipDTO fAFMappingRelationShipDTO = new FAFMappingRelationShipDTO();
        fAFMappingRelationShipDTO.setRowCount(sourceDimensionDataMapList.size());
        fAFMappingRelationShipDTO.setSourceDimensionDTOs(this.getSourceDimensions());
        fAFMappingRelationShipDTO.setTargetDimensionDTOs(this.getTargetDimensions());
        fAFMappingRelationShipDTO.setSourceDimensionDataMapList(sourceDimensionDataMapList);
        fAFMappingRelationShipDTO.setTargetDimensionDataMapList(targetDimensionDataMapList);
        return fAFMappingRelationShipDTO;
    }

    /* 按新维度结构重组维度-值数据，旧数据中取不到值的维度填充默认值 */
    private Map<String, Object> transferOldDimMapToNewDimMap(Map<String, Object> oldDimDataMap,
                                                             List<FAFMappingDimensionDTO> newDimensions) {
        // Walks the current dimensions in order, so the output keeps their order, drops keys that
        // no longer match a dimension, and gives missing dimensions a placeholder.
        Map<String, Object> newDimDataMap = new LinkedHashMap<>();
        for (FAFMappingDimensionDTO newDimension : newDimensions) {
            String number = newDimension.getNumber();
            DimensionTypeEnum typeEnum = DimensionTypeEnum.getEnum(newDimension.getType());
            // Lookup is by dimension number, not field number; a key present with a JSON null
            // value counts as missing.
            Object value = oldDimDataMap.get(number);
            // 旧数据中找不到新维度的值时，按维度类型占位填充默认值
            if (value == null) {
                // A dimension whose type is not recognised is left out of the output map entirely
                // instead of getting a placeholder.
                if (typeEnum == null) {
                    continue;
                }
                switch (typeEnum) {
                    case DATABASE:
                        // The placeholder for a basedata dimension follows the type of the
                        // referenced entity's primary key: "" for a string key, otherwise 0.
                        Class<?> propertyType =
                                EntityMetadataCache.getDataEntityType(newDimension.getBaseDataSourceNumber())
                                        .getPrimaryKey().getPropertyType();
                        newDimDataMap.put(number, String.class.isAssignableFrom(propertyType) ? "" : 0);
                        break;
                    case ASSISTANTDATA:
                        // Assistant data always gets 0, with no look at the referenced entity's
                        // key type.
                        newDimDataMap.put(number, 0);
                        break;
                    case OTHER:
                    case DENUMS:
                        newDimDataMap.put(number, "");
                        break;
                    default:
                        // Any other recognised type stops the whole load with a business error.
                        throw new KDBizException(
                                ResManager.loadKDString("不支持的维度类型",
                                        "FAFMappingRelationshipConfigSettingEdit_4", "macc-faf-formplugin"));
                }
            } else {
                newDimDataMap.put(number, value);
            }
        }
        return newDimDataMap;
    }

    /**
     * 按维度构建分录表格的前端列
     */
    private void buildColumnUI() {
        // The column list sent to the client starts with a fixed sequence column and then adds one
        // column per dimension, source dimensions before target.
        List<FAFMappingDimensionDTO> dimensions = this.getAllDimensionDTOs();

        Map<String, Object> entryEntityMap = new HashMap<>();
        entryEntityMap.put("rk", "rk");
        entryEntityMap.put("fseq", "fseq");
        List<Map<String, Object>> list = new ArrayList<>();
        // The first column shows the row's seq value under a "#" header.
        list.add(genRKColumn());

        if (!dimensions.isEmpty()) {
            for (FAFMappingDimensionDTO dimension : dimensions) {
                String fieldNumber = dimension.getFieldNumber();
                DimensionTypeEnum type = DimensionTypeEnum.getEnum(dimension.getType());
                String name = dimension.getName();
                // 源目标维度
                RelationShipMappingDimensionEnum dimensionType = dimension.getDimensionType();
                // Headers get a source or target suffix; for example a dimension named Department
                // on the source side reads "Department (源)". A dimension with neither side keeps
                // its plain name.
                if (dimensionType == RelationShipMappingDimensionEnum.SOURCE) {
                    name = String.format(ResManager.loadKDString("%s (源)",
                            "FAFMappingRelationshipConfigSettingEdit_1", "macc-faf-formplugin"), name);
                } else if (dimensionType == RelationShipMappingDimensionEnum.TARGET) {
                    name = String.format(ResManager.loadKDString("%s (目标)",
                            "FAFMappingRelationshipConfigSettingEdit_2", "macc-faf-formplugin"), name);
                }

                // 科目特殊处理
                if ("bd_accountview".equals(dimension.getBaseDataSourceNumber())) {
                    // Dimensions that reference bd_accountview get their own basedata editor
                    // settings instead of the shared ones from genEditorByDimensionType; the rest
                    // of the column map matches genColumn.
                    Map<String, Object> editor = new HashMap<>();
                    editor.put("con", "full");
                    editor.put("dsp", ",name");
                    editor.put("dst", 0);
                    editor.put("multiLine", Boolean.FALSE);
                    editor.put("ep", "number");
                    editor.put("mi", Boolean.FALSE);
                    editor.put("type", "basedata");
                    editor.put("qan", false);
                    Map<String, Object> map = new HashMap<>();
                    map.put("dataIndex", fieldNumber);
                    map.put("filter", Boolean.TRUE);
                    map.put("l", 0);
                    map.put("vi", 63);
                    map.put("sort", Boolean.FALSE);
                    map.put("w", new LocaleString("150px"));
                    map.put("header", new LocaleString(name));
                    map.put("editor", editor);
                    list.add(map);
                    continue;
                }

                // For every other dimension the editor depends on its type, and an unrecognised
                // type throws from genEditorByDimensionType.
                Map<String, Object> cssMap = genColumn(fieldNumber, name, genEditorByDimensionType(type));
                list.add(cssMap);
            }
        }

        entryEntityMap.put("columns", list);
        // The column definitions are queued for the client as a createGridColumns call on the
        // entry grid control.
        IClientViewProxy clientViewProxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
        clientViewProxy.preInvokeControlMethod(ENTRY_ENTITY, "createGridColumns", new Object[] {entryEntityMap});
    }

    /**
     * Builds one runtime edit control per source and per target dimension and registers them on
     * the view, so lookups by field key such as the casts in registerListener can find them.
     */
    private void initRunTimeColumnMeta() {
        List<FAFMappingDimensionDTO> sourceDimensions = this.getSourceDimensions();
        List<FAFMappingDimensionDTO> targetDimensions = this.getTargetDimensions();
        // Without any dimensions nothing is built and the grid keeps only its fixed columns.
        if (CollectionUtils.isEmpty(sourceDimensions) && CollectionUtils.isEmpty(targetDimensions)) {
            return;
        }

        // Presized to the total number of dimensions; a control is added for every one because
        // buildRunTimeFieldMeta either returns a control or throws.
        List<Control> controlList = new ArrayList<>(sourceDimensions.size() + targetDimensions.size());

        for (FAFMappingDimensionDTO sourceDimension : sourceDimensions) {
            controlList.add(buildRunTimeFieldMeta(sourceDimension));
        }
        for (FAFMappingDimensionDTO targetDimension : targetDimensions) {
            controlList.add(buildRunTimeFieldMeta(targetDimension));
        }

        if (!controlList.isEmpty()) {
            this.getView().createControlIndex(controlList);
        }
    }

    /**
     * 为维度构建分录中的运行时字段元数据和编辑控件
     */
    private Control buildRunTimeFieldMeta(FAFMappingDimensionDTO dimensionDTO) {
        // Builds the field metadata and the matching edit control for one dimension and adds the
        // control to the entry container's items; the caller registers the returned control with
        // the view.
        Container entryContainer = (Container) this.getControl(ENTRY_ENTITY);
        // 这是自身的元数据
        MainEntityType mainType = this.getModel().getDataEntityType();
        String formId = mainType.getName();

        // Reads this form's runtime form metadata, then its entity metadata, so the new field can
        // be attached to the entity that the layout item points at.
        FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(formId, MetaCategory.Form),
                MetaCategory.Form);
        EntityMetadata entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(formMeta.getEntityId(),
                MetaCategory.Entity);

        // 分录中动态维度字段的布局
        EntryFieldAp entryFieldAp = new EntryFieldAp();
        // An unrecognised type returned as null by getEnum cannot be matched by this switch, and
        // any type without a case ends at the default branch with a business error.
        DimensionTypeEnum type = DimensionTypeEnum.getEnum(dimensionDTO.getType());
        switch (type) {
            case DATABASE:
            case ASSISTANTDATA: {
                Field dataField;
                if ("bd_accountview".equals(dimensionDTO.getBaseDataSourceNumber())) {
                    dataField = buildAccountField(dimensionDTO);
                } else {
                    dataField = new BasedataField();
                    ((BasedataField) dataField).setId(Uuid8.generateShortUuid());
                    ((BasedataField) dataField).setKey(dimensionDTO.getFieldNumber());
                    ((BasedataField) dataField).setName(new LocaleString(dimensionDTO.getName()));
                    ((BasedataField) dataField).setBaseEntityId(dimensionDTO.getBaseDataSourceNumber());
                    ((BasedataField) dataField).setMustInput(false);
                    ((BasedataField) dataField).setDisplayProp("name");
                }
                ((BasedataField) dataField).setEntityMetadata(entityMeta);
                // The field is added to the entity metadata items so the layout item refers to a
                // field that metadata contains.
                entityMeta.getItems().add(dataField);

                // The layout item's id and field id both come from the dimension's pkId, while its
                // key is the field number used everywhere else in this plugin.
                entryFieldAp.setId(dimensionDTO.getPkId().toString());
                entryFieldAp.setFieldId(dimensionDTO.getPkId().toString());
                entryFieldAp.setKey(dimensionDTO.getFieldNumber());
                entryFieldAp.setName(new LocaleString(dimensionDTO.getName()));
                entryFieldAp.setField(dataField);
                entryFieldAp.setWidth(new LocaleString("100px"));
                entryFieldAp.setQuickAddNew(false);

                // 构建运行时控件，并手动设置模型、视图和所属分录
                BasedataEdit bsEdit = (BasedataEdit) entryFieldAp.buildRuntimeControl();
                // The runtime control is not tied to this form by itself, so key, model, view and
                // owning entry are set by hand.
                bsEdit.setKey(dimensionDTO.getFieldNumber());
                bsEdit.setFieldKey(dimensionDTO.getFieldNumber());
                bsEdit.setModel(getModel());
                bsEdit.setView(getView());
                bsEdit.setEntryKey(ENTRY_ENTITY);
                // 设置F7多选
                bsEdit.setF7MultipleSelect(true);
                // 监听
                bsEdit.addBeforeF7SelectListener(this);

                // Adding the control to the entry container's items puts it among the grid's
                // children.
                entryContainer.getItems().add((Control) bsEdit);
                return bsEdit;
            }
            case OTHER: {
                // Text dimensions follow the same steps as basedata ones but get a TextField and a
                // TextEdit, with no picker settings.
                TextField textField = new TextField();
                textField.setId(Uuid8.generateShortUuid());
                textField.setKey(dimensionDTO.getFieldNumber());
                textField.setName(new LocaleString(dimensionDTO.getName()));
                textField.setMustInput(false);
                textField.setEntityMetadata(entityMeta);
                entityMeta.getItems().add(textField);

                entryFieldAp.setId(dimensionDTO.getPkId().toString());
                entryFieldAp.setFieldId(dimensionDTO.getPkId().toString());
                entryFieldAp.setKey(dimensionDTO.getFieldNumber());
                entryFieldAp.setName(new LocaleString(dimensionDTO.getName()));
                entryFieldAp.setField(textField);
                entryFieldAp.setWidth(new LocaleString("100px"));

                // 构建运行时控件，并手动设置模型、视图和所属分录
                TextEdit textEdit = (TextEdit) entryFieldAp.buildRuntimeControl();
                // Only the field key is set on this control; the basedata branch sets both key and
                // field key.
                textEdit.setFieldKey(dimensionDTO.getFieldNumber());
                textEdit.setModel(getModel());
                textEdit.setView(getView());
                textEdit.setEntryKey(ENTRY_ENTITY);
                entryContainer.getItems().add((Control) textEdit);
                return textEdit;
            }
            case DENUMS: {
                ComboField comboField = new ComboField();
                comboField.setId(Uuid8.generateShortUuid());
                comboField.setKey(dimensionDTO.getFieldNumber());
                comboField.setName(new LocaleString(dimensionDTO.getName()));
                comboField.setMustInput(false);
                comboField.setEntityMetadata(entityMeta);
                entityMeta.getItems().add(comboField);

                entryFieldAp.setId(dimensionDTO.getPkId().toString());
                entryFieldAp.setFieldId(dimensionDTO.getPkId().toString());
                entryFieldAp.setKey(dimensionDTO.getFieldNumber());
                entryFieldAp.setName(new LocaleString(dimensionDTO.getName()));
                entryFieldAp.setField(comboField);
                entryFieldAp.setWidth(new LocaleString("100px"));

                // 构建运行时控件，并手动设置模型、视图和所属分录
                ComboEdit comboEdit = (ComboEdit) entryFieldAp.buildRuntimeControl();
                comboEdit.setFieldKey(dimensionDTO.getFieldNumber());
                comboEdit.setModel(getModel());
                comboEdit.setView(getView());
                comboEdit.setEntryKey(ENTRY_ENTITY);
                // Each entry of the dimension's enum map becomes one dropdown option: the map key
                // is the stored value and the map value is the shown label.
                List<ComboItem> comboItemsEdit = dimensionDTO.getEnumMap().entrySet().stream()
                        .map(dy -> new ComboItem(new LocaleString(dy.getValue()), dy.getKey()))
                        .collect(Collectors.toList());
                comboEdit.setComboItems(comboItemsEdit);
                entryContainer.getItems().add((Control) comboEdit);
                return comboEdit;
            }
            // Reached by any recognised type that has no case above, stopping the build with a
            // business error.
            default:
                throw new KDBizException(ResManager.loadKDString("不支持的维度类型",
                        "FAFMappingRelationshipConfigSettingEdit_4", "macc-faf-formplugin"));
        }
    }

    /**
     * Builds the account field for bd_accountview dimensions; it is configured to show the
     * account's full name instead of the plain name used by other basedata fields.
     */
    private AccountField buildAccountField(FAFMappingDimensionDTO dimensionDTO) {
        AccountField accountField = new AccountField();
        accountField.setId(Uuid8.generateShortUuid());
        accountField.setKey(dimensionDTO.getFieldNumber());
        accountField.setName(new LocaleString(dimensionDTO.getName()));
        accountField.setMustInput(false);
        accountField.setDisplayProp("fullname");// 显示全名
        accountField.setDisplayFullname(true);
        accountField.getRefProps();
        return accountField;
    }

    /**
     * Gives the form a runtime entity type: the original type is cloned and one property per
     * dimension is added to the entry's row type, so row values can be stored under each
     * dimension's field number. With no dimensions the original type is kept.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);
        List<FAFMappingDimensionDTO> dimensions = this.getAllDimensionDTOs();
        if (CollectionUtils.isEmpty(dimensions)) {
            return;
        }
        try {
            // Changes go onto a clone, not onto the type passed in by the event.
            MainEntityType originalEntityType = e.getOriginalEntityType();
            MainEntityType newEntityType = (MainEntityType) originalEntityType.clone();
            EntryProp entry = (EntryProp) newEntityType.getProperty(ENTRY_ENTITY);
            DynamicObjectType entryType = entry.getDynamicCollectionItemPropertyType();

            // Field numbers must be unique across source and target dimensions, since each one
            // becomes a property name on the same row type.
            for (FAFMappingDimensionDTO dimension : dimensions) {
                String fieldNumber = dimension.getFieldNumber();
                DimensionTypeEnum type = DimensionTypeEnum.getEnum(dimension.getType());
                String entityId = dimension.getBaseDataSourceNumber();
                switch (type) {
                    case DATABASE:
                    case ASSISTANTDATA:
                        // 科目
                        if ("bd_accountview".equals(entityId)) {
                            // Account dimensions get an AccountProp with a Long reference id
                            // property named after the field. Example: field f1 adds properties
                            // f1_id and f1.
                            AccountProp accountProp = new AccountProp();
                            accountProp.setName(fieldNumber);
                            accountProp.setBaseEntityId(entityId);
                            accountProp.setDisplayFullname(true);
                            accountProp.setComplexType(EntityMetadataCache.getDataEntityType(entityId));

                            LongProp longProp = new LongProp();
                            longProp.setName(fieldNumber + "_id");
                            accountProp.setRefIdProp(longProp);
                            accountProp.setRefIdPropName(longProp.getName());
                            entryType.addProperty((DynamicProperty) longProp);
                            entryType.addProperty((DynamicProperty) accountProp);
                            break;
                        }

                        // Other basedata and assistant data dimensions get a BasedataProp that
                        // refers to the dimension's source entity.
                        BasedataProp newBaseDataProperty = new BasedataProp();
                        newBaseDataProperty.setName(fieldNumber);
                        newBaseDataProperty.setBaseEntityId(entityId);
                        newBaseDataProperty.setDisplayName(new LocaleString(dimension.getName()));
                        newBaseDataProperty.setComplexType(EntityMetadataCache.getDataEntityType(entityId));

                        // 引用id属性的类型跟随基础资料主键类型
                        PKFieldProp pkProp;
                        // The reference id property takes the primary key's type: a string key
                        // gives a VarcharProp, any other gives a LongProp. Either way it is named
                        // fieldNumber plus "_id".
                        Class<?> propertyType =
                                EntityMetadataCache.getDataEntityType(entityId).getPrimaryKey().getPropertyType();
                        if (String.class.isAssignableFrom(propertyType)) {
                            pkProp = new VarcharProp();
                        } else {
                            pkProp = new LongProp();
                        }
                        pkProp.setName(fieldNumber + "_id");
                        newBaseDataProperty.setRefIdProp((IDataEntityProperty) pkProp);
                        newBaseDataProperty.setRefIdPropName(pkProp.getName());
                        entryType.addProperty((DynamicProperty) newBaseDataProperty);
                        entryType.addProperty((DynamicProperty) pkProp);
                        break;
                    case OTHER:
                        // Text dimensions need no reference id, only a single text property.
                        TextProp newTextProperty = new TextProp();
                        newTextProperty.setName(fieldNumber);
                        newTextProperty.setDisplayName(new LocaleString(dimension.getName()));
                        entryType.addProperty((DynamicProperty) newTextProperty);
                        break;
                    case DENUMS:
                        ComboProp newComboProperty = new ComboProp();
                        newComboProperty.setName(fieldNumber);
                        newComboProperty.setDisplayName(new LocaleString(dimension.getName()));
                        // Enum map entries become combo items: the key is the stored value and the
                        // map value the display name. No item id is given.
                        List<ValueMapItem> comboItems = dimension.getEnumMap().entrySet().stream()
                                .map(dy -> new ValueMapItem(null, dy.getKey(),
                                        new LocaleString(dy.getValue())))
                                .collect(Collectors.toList());
                        newComboProperty.setComboItems(comboItems);
                        entryType.addProperty((DynamicProperty) newComboProperty);
                        break;
                    default:
                        throw new KDBizException(
                                ResManager.loadKDString("不支持的维度类型",
                                        "FAFMappingRelationshipConfigSettingEdit_4", "macc-faf-formplugin"));
                }
                // Property indexes are rebuilt and the new type is set on the event after each
                // dimension, so when the loop ends the event holds the type with every property
                // added.
                newEntityType.createPropIndexsNoCache();
                e.setNewEntityType(newEntityType);
            }
        } catch (Exception exception) {
            // Errors are unwrapped the same way as in registerListener.
            throw new KDBizException(exception.getCause() != null ? exception.getCause().getMessage() : exception.getMessage());
        }
    }

    /**
     * 按维度设置F7列表的过滤条件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The cast assumes only basedata fields are wired to this listener; buildRunTimeFieldMeta
        // adds it only to BasedataEdit controls.
        BasedataProp prop = (BasedataProp) beforeF7SelectEvent.getProperty();
        String baseEntityId = prop.getBaseEntityId();
        BasedataEdit source = (BasedataEdit) beforeF7SelectEvent.getSource();
        String key = source.getKey();
        ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();

        // Assistant data pickers are filtered by the assistant data group of the dimension whose
        // field number equals the control key.
        if ("bos_assistantdata_detail".equals(baseEntityId)) {
            // 维度为辅助资料：只显示属于该维度分组的辅助资料
            List<FAFMappingDimensionDTO> dimensions = this.getAllDimensionDTOs();
            // If several dimensions share the key the last one wins; if none does, the filter uses
            // group 0.
            Long groupId = 0L;
            for (FAFMappingDimensionDTO dimension : dimensions) {
                if (key.equals(dimension.getFieldNumber())) {
                    groupId = dimension.getAssistantDataTypeId();
                }
            }
            ListFilterParameter listFilter = param.getListFilterParameter();
            listFilter.setFilter(new QFilter("group", "=", groupId));
            return;
        }

        // All other basedata pickers need the analysis system chosen on the parent; without a
        // parent the picker opens with no added filter.
        IDataModel parentModel = getParentModel();
        if (parentModel == null) {
            return;
        }

        // The dimension number is the part of the property name after its first underscore.
        // Example: "src_dept" gives "dept"; a name with no underscore is used whole because
        // indexOf returns -1.
        String name = prop.getName();
        Long anaSystemId = (Long) parentModel.getValue("anasystem_id");
        QFilter systemFilter = new QFilter("system", "=", anaSystemId);
        QFilter numberFilter = new QFilter("number", "=", name.substring(name.indexOf("_") + 1));
        // 父页面上选择的分析体系所对应的维度
        DynamicObject dimension = QueryServiceHelper.queryOne("pa_dimension",
                "id,dimensionsource.number,typefield,group,systemsource", new QFilter[] {systemFilter, numberFilter});
        // Looks up the parent's analysis-system dimension by system and number, then reads which
        // source system it was imported from.
        ImportSystemSourceTypeEnum systemSourceTypeEnum = ImportSystemSourceTypeEnum
                .getEnumByCode(dimension.getString("systemsource"));
        // filter stays null unless a case below builds one, so the picker's existing list filter
        // is kept when nothing applies.
        QFilter filter = null;
        // 按维度来源系统设置过滤
        switch (systemSourceTypeEnum) {
            case BCM:
            case EPM:
                // For BCM and EPM dimensions the first mapping record supplies the model and
                // dimension to filter on; with no mapping record no filter is set.
                DynamicObjectCollection dimensionMappings = FAFDimensionHelper.queryDimensionMappingByDimensionIds(
                        M.objectArraylist(dimension.getLong("id")), systemSourceTypeEnum);
                if (!CollectionUtils.isEmpty(dimensionMappings)) {
                    filter = new QFilter("model.id", "=", dimensionMappings.get(0).getLong("immodel"))
                            .and(new QFilter("dimension", "=", dimensionMappings.get(0).getLong("imdimension")));
                    // BCM pickers also leave out members whose storagetype is "3".
                    if (ImportSystemSourceTypeEnum.BCM == systemSourceTypeEnum) {
                        filter.and(new QFilter("storagetype", "!=", "3"));
                    }

                    // For dimensions sourced from epm_audittrialmembertree the picker is
                    // additionally marked to open by filter on click.
                    if ("epm_audittrialmembertree".equals(dimension.getString("dimensionsource.number"))) {
                        param.setF7ClickByFilter(true);
                    }
                }
                break;
            case NEW:
                // For NEW dimensions a filter is built only when the dimension names a group field
                // and has a positive group id; otherwise no filter is set.
                String typeField = dimension.getString("typefield");
                long group = dimension.getLong("group");
                if (StringUtils.isNotBlank(typeField) && group > 0) {
                    filter = new QFilter(typeField, "=", group);

                    // 分组字段为树时同时设置树过滤
                    String dimensionSourceNumber = dimension.getString("dimensionsource.number");
                    // The group field is checked on the dimension's source entity; when it is a
                    // group property the picker's tree is also limited to that group's node.
                    Object property = EntityMetadataCache.getDataEntityType(dimensionSourceNumber).getProperty(typeField);
                    if (property instanceof GroupProp) {
                        TreeFilterParameter treeFilterParameter = new TreeFilterParameter(new QFilter("id", "=", group));
                        param.setTreeFilterParameter(treeFilterParameter);
                    }
                }
                break;
            default:
                break;
        }
        // The built filter replaces the list filter parameter's filter; when no case built one the
        // parameter is left unchanged.
        ListFilterParameter listFilter = param.getListFilterParameter();
        if (filter != null) {
            listFilter.setFilter(filter);
        }
    }

    /**
     * Returns the parent's model, or null when this form has no parent view.
     */
    private IDataModel getParentModel() {
        IFormView parentView = getParentView();

        if (parentView != null) {
            return parentView.getModel();
        }

        return null;
    }

    /**
     * Every parent lookup goes through here, so each call reads the view's current parent.
     */
    private IFormView getParentView() {
        return this.getView().getParentView();
    }

    /**
     * Source dimensions configured on the parent; an empty list is returned when there is no
     * parent or its data entity cannot be read.
     */
    private List<FAFMappingDimensionDTO> getSourceDimensions() {
        IDataModel parentModel = this.getParentModel();
        if (parentModel == null) {
            return new ArrayList<>();
        }

        // 父页面数据不可用时返回空
        try {
            // Only a probe: the result is discarded, and any exception is taken to mean parent
            // data is unavailable, giving an empty list instead of an error.
            parentModel.getDataEntity();
        } catch (Exception ignoreException) {
            return new ArrayList<>();
        }
        // The dimension list is rebuilt from the parent model on every call rather than cached.
        return FAFMappingRelationShipDataHelper.getDimensionList(parentModel, RelationShipMappingDimensionEnum.SOURCE);
    }

    /**
     * Same steps as getSourceDimensions, but asks the helper for the target side.
     */
    private List<FAFMappingDimensionDTO> getTargetDimensions() {
        IDataModel parentModel = this.getParentModel();
        if (parentModel == null) {
            return new ArrayList<>();
        }

        // 父页面数据不可用时返回空
        try {
            parentModel.getDataEntity();
        } catch (Exception ignoreException) {
            return new ArrayList<>();
        }
        return FAFMappingRelationShipDataHelper.getDimensionList(parentModel, RelationShipMappingDimensionEnum.TARGET);
    }

    /**
     * Column definition for the row sequence: bound to seq, visible, not filterable or sortable,
     * 50 wide.
     */
    public Map<String, Object> genRKColumn() {
        Map<String, Object> map = new HashMap();
        map.put("dataIndex", "seq");
        map.put("header", new LocaleString("#"));
        map.put("visible", Boolean.TRUE);
        map.put("filter", Boolean.FALSE);
        map.put("sort", Boolean.FALSE);
        map.put("width", 50);
        return map;
    }

    /**
     * Shared column definition for a dimension: the data index is the field key, the header the
     * display name, and the editor is passed in by the caller.
     */
    public Map<String, Object> genColumn(String key, String name, Map<String, Object> editor) {
        Map<String, Object> map = new HashMap();
        map.put("dataIndex", key);
        map.put("filter", Boolean.TRUE);
        map.put("l", 0);
        map.put("vi", 63);
        map.put("sort", Boolean.FALSE);
        map.put("w", new LocaleString("150px"));
        map.put("header", new LocaleString(name));
        map.put("editor", editor);
        return map;
    }

    /**
     * Builds the client editor settings for a dimension type: basedata and assistant data share
     * one editor, text and enum each get their own, and any other type throws.
     */
    private Map<String, Object> genEditorByDimensionType(DimensionTypeEnum type) {
        Map<String, Object> editor;
        switch (type) {
            case DATABASE:
            case ASSISTANTDATA:
                editor = new HashMap<>();
                editor.put("con", "()");
                editor.put("dsp", "name,number");
                editor.put("dst", 0);
                editor.put("ep", 0);
                editor.put("mi", Boolean.FALSE);
                editor.put("type", "basedata");
                editor.put("qan", false);
                return editor;
            case OTHER:
                editor = new HashMap<>();
                editor.put("mi", Boolean.FALSE);
                editor.put("type", "text");
                editor.put("eb", Boolean.TRUE);
                editor.put("showEditButton", Boolean.FALSE);
                editor.put("isshowtooltip", Boolean.TRUE);
                return editor;
            case DENUMS:
                // 枚举
                editor = new HashMap<>();
                editor.put("mi", Boolean.FALSE);
                editor.put("eb", Boolean.TRUE);
                // The enum editor is given an empty list here; the options themselves come from
                // the combo property built in getEntityType.
                editor.put("st", new ArrayList<>(4));
                editor.put("type", "combo");
                editor.put("sd", Boolean.FALSE);
                editor.put("vas", "underline");
                return editor;
            default:
                throw new KDBizException(ResManager.loadKDString("不支持的维度类型",
                        "FAFMappingRelationshipConfigSettingEdit_4", "macc-faf-formplugin"));
        }
    }

}
