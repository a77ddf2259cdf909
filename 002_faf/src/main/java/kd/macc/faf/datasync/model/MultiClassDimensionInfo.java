/*
 * Describes how one target field is filtered through a multi-class source entity. It holds the
 * target field and its entity, the field that carries the item class type and its alias, the
 * source entity id, and a flag. Only aliasIndex can change after construction. The no-argument
 * constructor leaves every value null or false.
 */
package kd.macc.faf.datasync.model;

import java.io.Serializable;

/**
 * 对于可输入的控制台或基础资料字段使用多个实体字段过滤维度成员时的数据结构，如果源字段脱离多类型的范围（例如源字段是文本类型），则该类无意义
 *
 */
public class MultiClassDimensionInfo implements Serializable {

    private String targetField;

    private String targetFieldEntity;

    private String itemClassTypeField;

    private String itemClassTypeAlias;

    /**
     * Neither constructor sets this, so it stays null until setAliasIndex is called.
     */
    private Integer aliasIndex;

    //多类型表单ID或者是基础资料ID
    private String sourceEntity;

    private boolean ifOriginalField;


    public MultiClassDimensionInfo(String targetField, String targetFieldEntity, String itemClassTypeAlias, String itemClassTypeField, String sourceEntity, boolean ifOriginalField) {
        this.targetField = targetField;
        this.targetFieldEntity = targetFieldEntity;
        this.itemClassTypeAlias = itemClassTypeAlias;
        this.itemClassTypeField = itemClassTypeField;
        this.sourceEntity = sourceEntity;
        this.ifOriginalField = ifOriginalField;
    }

    public MultiClassDimensionInfo() {
        
    }
    
    public String getTargetField() {
        return targetField;
    }

    public String getTargetFieldEntity() {
        return targetFieldEntity;
    }


    public String getItemClassTypeAlias() {
        return itemClassTypeAlias;
    }

    public Integer getAliasIndex() {
        return aliasIndex;
    }

    public void setAliasIndex(Integer aliasIndex) {
        this.aliasIndex = aliasIndex;
    }

    public String getItemClassTypeField() {
        return itemClassTypeField;
    }

    /**
     * Builds a select fragment. For example, field a.type with alias t1 gives "a.type as t1".
     */
    public String getSelectTypeField() {
        return itemClassTypeField + " as " + itemClassTypeAlias;
    }

    public String getSourceEntity() {
        return sourceEntity;
    }

    public boolean isIfOriginalField() {
        return ifOriginalField;
    }
}
