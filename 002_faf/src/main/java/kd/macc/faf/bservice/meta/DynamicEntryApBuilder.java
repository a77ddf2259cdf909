/*
 * Adds columns to an entry grid of an open form at runtime, without changing the saved form
 * design. Each addField or addComboField call attaches a designer field to the entity metadata
 * read in the constructor, records matching runtime properties and an algo column, and appends a
 * column layout to an in-memory EntryAp. Afterwards initialize builds runtime controls into the
 * grid, getEntityType adds the recorded properties to a cloned entity type as non-persisted
 * properties, and afterCreateNewData sends the column definitions to the client. All add calls
 * have to come before these three, since each reads the lists as they stand when it runs.
 */
package kd.macc.faf.bservice.meta;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.FeatureOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.ext.fi.entity.property.AccountProp;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataReader;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.AssistantField;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.DateField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.macc.faf.designer.meta.ColumnProp;

public class DynamicEntryApBuilder {

    private final IFormView view;
    private final String entryKey;
    /**
     * Runtime properties gathered by createDynamicProperty and added to the entry type in
     * getEntityType; a basedata field contributes two entries.
     */
    private final List<DynamicProperty> properties;
    private EntityMetadata entityMeta;
    private EntryAp entryAp;
    /**
     * Algo columns for getRowMeta, one per added field in the order the fields were added.
     */
    private List<Field> fields;

    public DynamicEntryApBuilder(IFormView view, String entryKey) {
        this.view = view;
        this.entryKey = entryKey;
        this.entryAp = new EntryAp();
        this.entryAp.setKey(entryKey);
        this.properties = new ArrayList<>();
        this.fields = new ArrayList<>();

        // Converts the view's entity number to its metadata id, then loads the runtime entity
        // metadata that added fields are attached to.
        String entityid = MetadataDao.getIdByNumber(view.getEntityId(), MetaCategory.Entity);
        this.entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(entityid, MetaCategory.Entity);
    }

    public void initialize() {
        // The control under entryKey must be an EntryGrid, otherwise the cast fails.
        EntryGrid entryContainer = (EntryGrid) getView().getControl(entryKey);
        List<Control> items = buildControlList();
        entryContainer.getItems().addAll(items);
        // Registers the new controls in the view's control index so they can be looked up by key
        // like designed controls.
        getView().createControlIndex(items);
    }

    /**
     * Meant for the form's entity-type event: the event's type is replaced by a clone that carries
     * the added columns.
     */
    public void getEntityType(GetEntityTypeEventArgs e) {
        try {
            MainEntityType oldMainType = e.getOriginalEntityType();
            MainEntityType newMainType = (MainEntityType) oldMainType.clone();

            EntryType entryType = (EntryType) newMainType.getAllEntities().get(entryKey);
            for (DynamicProperty property : properties) {
                // dbIgnore keeps the column out of load and save, and the empty alias leaves it
                // with no database column name.
                property.setDbIgnore(true);
                property.setAlias("");
                entryType.addProperty(property);
            }
            // Rebuilds the property index so the newly added properties can be found by name.
            newMainType.createPropIndexsNoCache();
            e.setNewEntityType(newMainType);
        } catch (CloneNotSupportedException exp) {
            // A clone failure is rethrown as a platform KDException that wraps the original cause.
            throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()), new Object[0]);
        }
    }

    public void afterCreateNewData() {
        Map<String, Object> control = this.getEntryAp().createControl();
        List<Object> list = (List<Object>) control.get("columns");
        // The seq column is put at index 0 so the row number shows as the leftmost column.
        list.add(0, genRKColumn());
        Map<String, Object> entryEntityMap = new HashMap<>();
        entryEntityMap.put("rk", "rk");
        entryEntityMap.put("seq", "seq");
        entryEntityMap.put("columns", list);
        // Asks the client grid to start with one row.
        entryEntityMap.put("defaultrows", "1");
        IClientViewProxy clientViewProxy = (IClientViewProxy) getView().getService(IClientViewProxy.class);
        // Has the client run createGridColumns on the entry control with these definitions,
        // replacing its column layout.
        clientViewProxy.preInvokeControlMethod(entryKey, "createGridColumns", new Object[]{entryEntityMap});
    }

    /**
     * Marks an existing grid column as required at runtime.
     */
    public void setMustInput(String fieldKey) {
        final EntryGrid control = (EntryGrid) getView().getControl(this.entryKey);
        control.setMustInput(fieldKey, true);
    }

    /**
     * The key also serves as the field id; values are limited to 50 characters.
     */
    public EntryFieldAp addComboField(String key, LocaleString name, List<ComboItem> items) {
        ComboField field = new ComboField();
        field.setId(key);
        field.setKey(key);
        field.setName(name);
        field.setMaxLength(50);
        field.setItems(items);
        return this.addFieldAp(field);
    }

    public EntryFieldAp addField(ColumnProp columnProp) {
        return this.addFieldAp(columnProp.createField());
    }

    /**
     * Shared path for both add methods: register the field in the entity metadata, derive its
     * runtime property, then add a column layout that points at the field.
     */
    private EntryFieldAp addFieldAp(kd.bos.metadata.entity.commonfield.Field<?> field) {
        entityMeta.getItems().add(field);
        field.setEntityMetadata(this.entityMeta);

        createDynamicProperty(field);

        EntryFieldAp fieldAp = new EntryFieldAp();
        fieldAp.setField(field);
        fieldAp.setId(field.getId());
        fieldAp.setKey(field.getKey());
        fieldAp.setName(field.getName());
        fieldAp.setFieldId(field.getId());
        // Columns raise update events, basedata lookups allow only single selection with no quick
        // add, and every column is 200px wide.
        fieldAp.setFireUpdEvt(true);
        fieldAp.setF7MultipleSelect(false);
        fieldAp.setQuickAddNew(false);
        fieldAp.setWidth(new LocaleString("200px"));

        entryAp.getItems().add(fieldAp);
        return fieldAp;
    }

    private IFormView getView() {
        return view;
    }

    private EntryAp getEntryAp() {
        return entryAp;
    }

    /**
     * Row-number column bound to "seq" under a "#" header, 50 wide, with filtering and sorting
     * turned off.
     */
    public Map<String, Object> genRKColumn() {
        Map<String, Object> map = new HashMap<>(4);
        map.put("dataIndex", "seq");
        map.put("header", new LocaleString("#"));
        map.put("visible", Boolean.TRUE);
        map.put("filter", Boolean.FALSE);
        map.put("sort", Boolean.FALSE);
        map.put("width", 50);
        return map;
    }

    private List<Control> buildControlList() {
        List<Control> list = new ArrayList<Control>();
        List<ControlAp<?>> items = this.getEntryAp().getItems();
        for (ControlAp<?> fieldAp : items) {
            Control control = fieldAp.buildRuntimeControl();
            // Edit controls get the entry key so they bind to the grid's rows instead of header
            // fields.
            if (control instanceof FieldEdit) {
                ((FieldEdit) control).setEntryKey(this.entryKey);
            }
            list.add(control);
        }
        return list;
    }

    /**
     * Maps a designer field to runtime properties and an algo column type; kinds not matched by
     * the basedata, combo, date or date-time checks fall through to a text property.
     */
    private void createDynamicProperty(kd.bos.metadata.entity.commonfield.Field<?> field) {
        if (field instanceof BasedataField) {
            // 基础资料
            MetadataReader reader = new MetadataReader();
            // The designer field holds the entity's metadata id, while the runtime property wants
            // the entity number, so the id is resolved first.
            String number = reader.getEntityNumberById(((BasedataField) field).getBaseEntityId());
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(number);
            BasedataProp prop;
            // The account entity is checked first and gets an AccountProp that shows the full
            // account name; assistant fields get an AssistantProp carrying their assistant type
            // id.
            if ("bd_accountview".equals(number)) {
                // 会计科目
                prop = new AccountProp();
                ((AccountProp) prop).setDisplayFullname(true);
            } else if (field instanceof AssistantField) {
                // 辅助资料
                prop = new AssistantProp();
                ((AssistantProp) prop).setAsstTypeId(((AssistantField) field).getAsstTypeId());
            } else {
                // 普通基础资料
                prop = new BasedataProp();
            }
            prop.setName(field.getKey());
            prop.setDisplayName(field.getName());
            prop.setDisplayProp("name");
            prop.setFeatures(FeatureOption.Copyable.getValue());
            prop.setBaseEntityId(number);
            prop.setComplexType(dataEntityType);
            properties.add(prop);

            // The algo column for a basedata field is a long.
            fields.add(new Field(prop.getName(), DataType.LongType));

            // 引用ID属性类型与基础资料主键类型保持一致
            ISimpleProperty primaryKey = dataEntityType.getPrimaryKey();
            // Matches the referenced entity's key type: a LongProp key gives a long reference id,
            // any other key gives a varchar.
            PKFieldProp pkFieldProp;
            if (primaryKey instanceof LongProp) {
                pkFieldProp = new LongProp();
            } else {
                pkFieldProp = new VarcharProp();
            }
            // The reference id property is named after the field key, so key "dept" gives
            // "dept_id"; it is added to properties but not to fields.
            pkFieldProp.setName(prop.getName() + "_id");
            prop.setRefIdProp(pkFieldProp);
            prop.setRefIdPropName(pkFieldProp.getName());
            properties.add(pkFieldProp);
        } else if (field instanceof ComboField) {
            ComboProp prop = new ComboProp();
            prop.setName(field.getKey());
            prop.setDisplayName(field.getName());
            prop.setFeatures(FeatureOption.Copyable.getValue());

            List<ComboItem> items = ((ComboField) field).getItems();
            List<ValueMapItem> comboItems = new ArrayList<>(items.size());
            for (ComboItem item : items) {
                // Each combo item's image key, value and caption are copied into the runtime
                // value-map item.
                comboItems.add(new ValueMapItem(item.getImageKey(), item.getValue(), item.getCaption()));
            }
            prop.setComboItems(comboItems);
            properties.add(prop);

            fields.add(new Field(prop.getName(), DataType.StringType));
        } else if (field instanceof DateField) {
            DateProp prop = new DateProp();
            prop.setName(field.getKey());
            prop.setDisplayName(field.getName());
            prop.setFeatures(FeatureOption.Copyable.getValue());
            properties.add(prop);

            // Date fields become date columns, while date-time fields below become timestamp
            // columns.
            fields.add(new Field(prop.getName(), DataType.DateType));
        } else if (field instanceof DateTimeField) {
            DateTimeProp prop = new DateTimeProp();
            prop.setName(field.getKey());
            prop.setDisplayName(field.getName());
            prop.setFeatures(FeatureOption.Copyable.getValue());
            properties.add(prop);

            fields.add(new Field(prop.getName(), DataType.TimestampType));
        } else {
            TextProp prop = new TextProp();
            prop.setName(field.getKey());
            prop.setDisplayName(field.getName());
            prop.setFeatures(FeatureOption.Copyable.getValue());
            properties.add(prop);

            fields.add(new Field(prop.getName(), DataType.StringType));
        }
    }

    /**
     * Column order follows the order of the add calls; with no fields added the row meta has no
     * columns.
     */
    public RowMeta getRowMeta() {
        return new RowMeta(fields.toArray(new Field[]{}));
    }

}
