/*
 * Walks an entity's fields to collect dotted paths of basedata fields with a blank alias,
 * descending into referenced basedata entities whose alias is set. The set is built on the first
 * getAliasBankFields call and reused, and buildDynamicPropertyTree uses it to prune tree nodes.
 */
package kd.macc.faf.bservice;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;

public class PropBuilder {
    private final MainEntityType mainType;
    private Set<String> aliasBankFields;

    public PropBuilder(MainEntityType mainType) {
        this.mainType = mainType;
    }

    /**
     * 查找别名为空的字段
     */
    public Set<String> getAliasBankFields() {
        // Lazy and unsynchronised; the internal set itself is returned, so a caller that changes
        // it changes later results.
        if (aliasBankFields == null) {
            aliasBankFields = new HashSet<>();
            this.findAliasBankFields(this.mainType, "");
        }
        return aliasBankFields;
    }

    /**
     * Only properties implementing IComplexProperty are examined; every other field is skipped.
     */
    private void findAliasBankFields(MainEntityType entityType, String keyPrefix) {
        for (IDataEntityProperty property : entityType.getFields().values()) {
            if (property instanceof IComplexProperty) {
                if (property instanceof BasedataProp) {
                    // Paths join names with dots: a basedata field org with an alias is entered
                    // with prefix "org", and a basedata field parent inside it with a blank alias
                    // is recorded as "org.parent".
                    String refKeyPrefix = StringUtils.isBlank(keyPrefix) ? property.getName() : keyPrefix + "." + property.getName();
                    if (StringUtils.isBlank(property.getAlias())) {
                        aliasBankFields.add(refKeyPrefix);
                    } else {
                        //基础资料要变量字段比较深，这里需要可以递归遍历
                        MainEntityType e = (MainEntityType) ((BasedataProp) property).getDynamicComplexPropertyType();
                        findAliasBankFields(e, refKeyPrefix);
                    }
                } else if (property instanceof ISimpleProperty) {
                    if (StringUtils.isBlank(property.getAlias())) {
                        aliasBankFields.add(keyPrefix + "." + property.getName());
                    }
                }
            }
        }
    }
}
