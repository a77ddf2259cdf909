/*
 * Describes one property of a flex field, loaded from a bos_flex_property row, together with the
 * flex property it belongs to. The flex type id of that property and the value type together
 * choose the form, the select list and the filter key of an OrmInput that reads the property's
 * values. getDataType picks the column type that goes with the value type.
 */
package kd.macc.faf.datasource.dynamic;

import java.io.Serializable;
import java.util.Objects;

import kd.bos.algo.DataType;
import kd.bos.algo.input.OrmInput;
import kd.bos.entity.property.FlexProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

/**
 * 附属属性，字段来源
 */
public class FlexSourceField implements Serializable {
    private static final long serialVersionUID = -2385297449645912595L;
    /**
     * The owning flex property; its flex type id drives every form and column choice below.
     */
    private final FlexProp prop;
    /*字段编码*/
    private String number;
    /*字段名称*/
    private String name;
    /*附属辅助属性表对应赋值字段*/
    private String flexfield;
    /*值类型*/
    private String valuetype;
    /*赋值来源*/
    private String valuesource;
    /*辅助项类型*/
    private Long assistanttype;
    /*数据类型*/
    private String datatype;

    public FlexSourceField(FlexProp prop) {
        this.prop = prop;
    }

    /**
     * The base form is chosen by comparing the flex type id with 1 and 2 through Objects.equals,
     * and an id matching neither throws; value type "3" then appends _txt, and any other value,
     * null included, appends _bd.
     */
    public String getFormNumber() {
        String formNumber;
        if (Objects.equals(prop.getFlexTypeId(), 1)) {
            formNumber = "bd_flexauxprop";
        } else if (Objects.equals(prop.getFlexTypeId(), 2)) {
            formNumber = "gl_assist";
        } else {
            throw new KDBizException("not support FlexProp " + this.prop.getName());
        }
        if (Objects.equals(this.getValuetype(), "3")) {
            return formNumber + "_txt";
        } else {
            return formNumber + "_bd";
        }
    }


    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFlexfield() {
        return flexfield;
    }

    public void setFlexfield(String flexfield) {
        this.flexfield = flexfield;
    }

    public String getValuetype() {
        return valuetype;
    }

    public void setValuetype(String valuetype) {
        this.valuetype = valuetype;
    }

    public DataType getDataType() {
        // Value type "3" is read as text and any other value, null included, as a long, following
        // the same test as the _txt and _bd suffix choice.
        if (Objects.equals(this.getValuetype(), "3")) {
            return DataType.StringType;
        } else {
            return DataType.LongType;
        }
    }

    public String getValuesource() {
        return valuesource;
    }

    public void setValuesource(String valuesource) {
        this.valuesource = valuesource;
    }

    public Long getAssistanttype() {
        return assistanttype;
    }

    public void setAssistanttype(Long assistanttype) {
        this.assistanttype = assistanttype;
    }

    public String getDatatype() {
        return datatype;
    }

    public void setDatatype(String datatype) {
        this.datatype = datatype;
    }

    public FlexProp getProp() {
        return prop;
    }

    public OrmInput getOrmInput() {
        String formNumber = this.getFormNumber();
        // Selects rows of the chosen form whose type key column equals this field's flexfield;
        // getFormNumber runs first, so an unsupported flex type throws before the other helpers
        // are called.
        return new OrmInput("faf-sync-data-flex", formNumber, this.getTableSelectFiled(), new QFilter(this.getTableFlexfieldKey(), "=", this.getFlexfield()).toArray());
    }

    private String getTableSelectFiled() {
        if (Objects.equals(this.prop.getFlexTypeId(), 1)) {
            // The value column is aliased to this field's flexfield name, so the output column
            // carries that name.
            return "hg, auxpropval as " + this.getFlexfield();
        } else if (Objects.equals(this.prop.getFlexTypeId(), 2)) {
            return "hg, assval as " + this.getFlexfield();
        } else {
            throw new KDBizException("not support FlexProp " + this.prop.getName());
        }
    }

    private String getTableFlexfieldKey() {
        // Names the filter column on the value form that getOrmInput compares with flexfield; its
        // branches follow the same flex type tests as getTableSelectFiled.
        if (Objects.equals(this.prop.getFlexTypeId(), 1)) {
            return "auxproptype";
        } else if (Objects.equals(this.prop.getFlexTypeId(), 2)) {
            return "asstype";
        } else {
            throw new KDBizException("not support FlexProp " + this.prop.getName());
        }
    }
}
