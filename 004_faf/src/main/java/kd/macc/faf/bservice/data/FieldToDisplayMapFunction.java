/*
 * A MapFunction that replaces raw column values with display values. String columns backed by a
 * combo property become item names, and Long columns backed by a basedata property become the
 * referenced record's display property. The constructor decides which column indices to convert by
 * checking each field against the entity type. It also builds a result RowMeta in which the
 * basedata columns are retyped to String, and the output must be described by getResultRowMeta.
 * Basedata lookups go through the ORM once per distinct id per column and are then cached inside
 * this instance.
 */
package kd.macc.faf.bservice.data;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class FieldToDisplayMapFunction extends MapFunction {
    private static final long serialVersionUID = 5296327359785009193L;
    /**
     * Maps a column index to that column's combo value→name table; filled in the constructor.
     */
    final private Map<Integer, Map<Object, Object>> mapMap = new HashMap<Integer, Map<Object, Object>>();
    /**
     * Maps a column index to an id→display value cache; each cache starts empty and lazyGet fills
     * it.
     */
    final private Map<Integer, Map<Object, Object>> baseMap = new HashMap<Integer, Map<Object, Object>>();
    /**
     * Maps a basedata column index to its referenced entity id, used for the lookup query.
     */
    final private Map<Integer, String> entityNameMap = new HashMap<Integer, String>();
    /**
     * Maps a basedata column index to the property read as that column's display value.
     */
    final private Map<Integer, String> displayPropMap = new HashMap<Integer, String>();
    final private RowMeta resultRowMeta;

    public FieldToDisplayMapFunction(RowMeta rowMeta, MainEntityType mainEntityType) {
        setSourceRowMeta(rowMeta);
        Field[] fields = rowMeta.getFields();
        Field[] copyFields = new Field[fields.length];
        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];
            copyFields[i] = field.copy();
            // Long fields without a BasedataProp, and fields of other types, keep their type and
            // values unchanged.
            if (DataType.LongType.equals(field.getDataType())) {
                DynamicProperty property = mainEntityType.getProperty(field.getName());
                if (property instanceof BasedataProp) {
                    baseMap.put(i, new HashMap<Object, Object>());
                    entityNameMap.put(i, ((BasedataProp) property).getBaseEntityId());
                    displayPropMap.put(i, ((BasedataProp) property).getDisplayProp());
                    Field copy = field.copy();
                    copy.setDataType(DataType.StringType);
                    copyFields[i] = copy;
                }
            } else if (DataType.StringType.equals(field.getDataType())) {
                    DynamicProperty property = mainEntityType.getProperty(field.getName());
                    if (property instanceof ComboProp) {
                        List<ValueMapItem> comboItems = ((ComboProp) property).getComboItems();
                        Map<Object, Object> map = new HashMap<Object, Object>(comboItems.size());
                        for (ValueMapItem comboItem : comboItems) {
                            map.put(comboItem.getValue(), comboItem.getName().toString());
                        }
                        mapMap.put(i, map);
                    }
            }
        }
        resultRowMeta = new RowMeta(copyFields);
    }

    @Override
    public RowX map(RowX row) {
        RowX copy = row.copy();
        Set<Map.Entry<Integer, Map<Object, Object>>> entries = mapMap.entrySet();
        for (Map.Entry<Integer, Map<Object, Object>> entry : entries) {
            // A value that is not among the combo items becomes null in the output, because the
            // map lookup returns null.
            copy.set(entry.getKey(), entry.getValue().get(row.get(entry.getKey())));
        }

        Set<Map.Entry<Integer, Map<Object, Object>>> entrySet = baseMap.entrySet();
        for(Map.Entry<Integer, Map<Object, Object>> entry : entrySet) {
            // The original value is read from row, not copy, so it is still the raw id.
            copy.set(entry.getKey(), lazyGet(entry, row.get(entry.getKey())));
        }
        return copy;
    }

    private Object lazyGet(Map.Entry<Integer, Map<Object, Object>> entry, Object val) {
        Object displayValue ;
        Map<Object, Object> objectMap = entry.getValue();
        // containsKey is used so that an id already cached as null, with no record found, is not
        // queried again.
        if(objectMap.containsKey(val)){
            displayValue = objectMap.get(val);
        }else{
            final String entityname = entityNameMap.get(entry.getKey());
            final String displayProp = displayPropMap.get(entry.getKey());
            QFilter idFilter = new QFilter("id", "=", val);
            // The query fetches at most one record by id, and try-with-resources closes the
            // dataset. The result, even a null one, is cached under the id.
            try(DataSet dataSet = ORM.create().queryDataSet("faf.FieldToTextMapFunction",entityname, displayProp ,idFilter.toArray(),null, 1)) {
                if(dataSet.hasNext()){
                    displayValue = dataSet.next().get(displayProp);
                }else {
                    displayValue = null;
                }
                objectMap.put(val, displayValue);
            }
        }
        return displayValue;
    }

    public RowMeta getResultRowMeta(){
        return this.resultRowMeta;
    }
}
