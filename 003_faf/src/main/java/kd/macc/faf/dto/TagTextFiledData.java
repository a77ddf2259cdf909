/*
 * Carries a text/value pair of form fields between a data model and a selection dialog. pickValue
 * reads both fields from the header or the current row of an entry, callBackValue replaces them
 * from a dialog's return data, and fillValue writes them back to the same place. The row index
 * recorded by pickValue decides whether fillValue targets a row or the header. getValueT decodes
 * the value as JSON, and params is a free map callers fill themselves.
 */
package kd.macc.faf.dto;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.macc.faf.common.FAFUtils;

public class TagTextFiledData implements Serializable {
    public static final String  ACTIONID_SET_VALUE_BYDIALOG = "actionid_set_value_by_dialog";

    private static final long serialVersionUID = 5724147110201845897L;
    /**
     * Final and never replaced; getParams hands out this same map, so callers add entries to it
     * directly.
     */
    private final Map<String, Object> params = new HashMap<>();
    private String textnumber, valuenumber, entryentity;
    /**
     * Null means header-level fields; only the entry form of pickValue or setRowIndex fills it,
     * and fillValue branches on it.
     */
    private Integer rowIndex;
    private String text, value, caption;
    private String status = OperationStatus.ADDNEW.name();


    public TagTextFiledData() {
    }

    /**
     * Derives the value field from the text field, e.g. "org" gives "org_tag".
     */
    public TagTextFiledData(String textnumber) {
        this.textnumber = textnumber;
        this.valuenumber = textnumber + "_tag";
    }

    public TagTextFiledData(String textnumber, String valuenumber) {
        this.textnumber = textnumber;
        this.valuenumber = valuenumber;
    }

    /**
     * A non-empty value is parsed as JSON into clazz; a null or empty value yields a fresh
     * instance from the no-arg constructor, and a reflection failure is wrapped in KDBizException.
     */
    public <T> T getValueT(Class<T> clazz) {

        String value = getValue();
        if (StringUtils.isNotEmpty(value)) {
            return SerializationUtils.fromJsonString(value, clazz);
        }
        try {

            return clazz.newInstance();

        } catch (InstantiationException | IllegalAccessException e) {

            throw new KDBizException(new ErrorCode("pa.exception", "pa.exception"), e);

        }
    }


    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTextnumber() {
        return textnumber;
    }

    public void setTextnumber(String textnumber) {
        this.textnumber = textnumber;
    }

    public String getValuenumber() {
        return valuenumber;
    }

    public void setValuenumber(String valuenumber) {
        this.valuenumber = valuenumber;
    }

    public String getEntryentity() {
        return entryentity;
    }

    public void setEntryentity(String entryentity) {
        this.entryentity = entryentity;
    }

    public Integer getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(Integer rowIndex) {
        this.rowIndex = rowIndex;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getCaption() {
        return caption;
    }

    /**
     * Both model values are cast to String, so a field holding another type throws
     * ClassCastException; returns this for chaining.
     */
    public TagTextFiledData pickValue(IDataModel model) {
        this.text = (String) model.getValue(this.textnumber);
        this.value = (String) model.getValue(this.valuenumber);
        return this;
    }

    /**
     * Remembers the entry and its current row so a later fillValue writes back to that same row.
     */
    public TagTextFiledData pickValue(IDataModel model, String entryentity) {
        this.entryentity = entryentity;
        this.rowIndex = model.getEntryCurrentRowIndex(entryentity);
        this.text = (String) model.getValue(this.textnumber, this.rowIndex);
        this.value = (String) model.getValue(this.valuenumber, this.rowIndex);
        return this;
    }

    public void fillValue(IDataModel model) {
        if (this.rowIndex != null) {
            model.setValue(this.textnumber, this.text, this.rowIndex);
            model.setValue(this.valuenumber, this.value, this.rowIndex);
        } else {
            model.setValue(this.textnumber, this.text);
            model.setValue(this.valuenumber, this.value);
        }
    }

    /**
     * Reads the value field at header level, with no row index, and returns true when it equals
     * the held value, including when both are null.
     */
    public boolean datachange(IDataModel model) {
        Object modelValue = model.getValue(this.valuenumber);
        return Objects.equals(modelValue, this.value);
    }

    /**
     * A null return, such as a dialog closed without choosing, leaves text and value untouched.
     */
    public void callBackValue(Object returnData) {
        if (returnData == null) {
            return;
        }

        if (returnData instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection data = (ListSelectedRowCollection) returnData;
            if (!data.isEmpty()) {
                // Value gets every selected primary key joined by commas, while text uses only the
                // names of the first 100 rows.
                String idcollect = data.stream().map(row -> String.valueOf(row.getPrimaryKeyValue())).collect(Collectors.joining(","));
                this.setValue(idcollect);
                String desccollect = data.stream().limit(100L).map(ListSelectedRow::getName).collect(Collectors.joining(","));
                this.setValue(idcollect);
                // With 150 rows the text gets "..." even if short; with 20 rows whose names join
                // to 250 characters it is cut to 200 plus "...".
                if (data.size() > 100 || desccollect.length() > 200) {
                    desccollect = desccollect.substring(0, Math.min(200, desccollect.length())) + "...";
                }
                this.setText(desccollect);
            }

        } else if (returnData instanceof Map) {
            // Expects "value" and "text" keys; a missing key sets that side to null.
            Map<String, String> map = FAFUtils.cast(returnData);
            this.setValue(map.get("value"));
            this.setText(map.get("text"));
        } else if (returnData instanceof String) {
            this.setValue((String) returnData);
            this.setText((String) returnData);
        } else {
            throw new KDBizException("not support this closedCallBack returnData");
        }
    }

}
