/*
 * Describes how a balance row joins to an attached entity. leftField names the linking base-data
 * field, and entityName and qfilter choose what is read from the attached entity. Each added link
 * field is both queried by its own name and exposed as an output Field whose name carries a prefix
 * built from leftField. setLeftField has to come before addLinkField, addSubLinkField,
 * replaceGroupField and orderField, because they build prefixed names when called and would embed
 * "null" otherwise.
 */
package kd.macc.faf.algox;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.orm.query.QFilter;

/**
 * FAF余额表 关联附加字段
 */
public class FAFJoinLinkInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 关联字段(基础资料模型),作为link字段前缀
     */
    private String leftField;

    /**
     * 附加字段(附加表模型)
     */
    private String rightField;

    /**
     * 附加附加字段名称(附加字段)
     */
    private final List<String> selectFields = new ArrayList<>();

    /**
     * 附加字段Link
     */
    private final List<Field> linkFields = new ArrayList<>();

    /**
     * 附加表关联实体
     */
    private String entityName;

    /**
     * 附加表过滤
     */
    public QFilter qfilter;

    /*
     * 替换左关联字段的值
     */
    private String[] replaceGroupField;

    /**
     * 排序字段
     */
    private String orderField;

    public String getLeftField() {
        return leftField;
    }

    public void setLeftField(String leftField) {
        this.leftField = leftField;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    /**
     * Puts rightField ahead of the added names, joined by commas: rightField "id" with fields
     * "name" and "code" gives "id,name,code".
     */
    public String getSelectFields() {
        return rightField + "," + String.join(",", selectFields);
    }

    public Field[] getLinkFields() {
        return linkFields.toArray(new Field[]{});
    }

    /**
     * Returns null, not an empty array, when no filter is set.
     */
    public QFilter[] getQfilters() {
        if (qfilter != null) {
            return qfilter.toArray();
        }
        return null;
    }

    public void setQfilter(QFilter qfilter) {
        this.qfilter = qfilter;
    }

    public void setRightField(String rightField) {
        this.rightField = rightField;
    }

    public String getRightField() {
        return rightField;
    }

    public String[] getReplaceGroupField() {
        return replaceGroupField;
    }

    public String getOrderField() {
        return orderField;
    }

    /**
     * Adds one queried property and a matching output field; for leftField "material" and prop
     * "name" the field is "material_name". selectFields and linkFields grow together and stay
     * index-aligned.
     */
    public void addLinkField(String prop, DataType dataType) {
        selectFields.add(prop);
        linkFields.add(new Field(prefix(prop), dataType));
    }

    /**
     * Same as addLinkField, but the output name follows the sub-entry path, such as
     * "material.subentryentity.name".
     */
    public void addSubLinkField(String prop, DataType dataType) {
        selectFields.add(prop);
        linkFields.add(new Field(subEntryPrefix(prop), dataType));
    }

    /**
     * Stores prefixed copies, so getReplaceGroupField returns names like "material_x", not the
     * arguments given.
     */
    public void replaceGroupField(final String... replaceGroupField) {
        String[] arr = new String[replaceGroupField.length];
        for (int i = 0; i < replaceGroupField.length; i++) {
            arr[i] = prefix(replaceGroupField[i]);
        }
        this.replaceGroupField = arr;
    }

    public void orderField(String orderField) {
        this.orderField = prefix(orderField);
    }

    public String prefix(String number) {
        return leftField + "_" + number;
    }

    public String subEntryPrefix(String number) {
        return leftField + ".subentryentity." + number;
    }

}
