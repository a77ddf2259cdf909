/*
 * Holds an index's comparison settings and answers questions about them. Only the root node's type
 * list is read, so a non-root node reports the same comparison types as its root. needPeriod and
 * getBaseComparisonTypeSet both walk that list through FAFComparisonEnum. The cross-period link
 * map comes back empty rather than null when unset.
 */
package kd.macc.faf.fas.index.model;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.macc.faf.fas.enums.FAFComparisonEnum;
import kd.macc.faf.fas.enums.FAFComparisonMetaEnum;
import kd.macc.faf.fas.index.IComparison;

// 指标比较抽象基类
public abstract class FAFComparisonProcess implements IComparison {
    private static final long serialVersionUID = 1L;
    //比较指标类型列表，一个指标可以配置多个比较类型
    private List<String> comparisonTypeList;

    //跨期比较使用的关联映射
    private Map<String, Map<Long, Long>> linkMap;

    @Override
    public List<String> getComparisonTypeList() {
        // Non-root nodes ignore their own field and ask the root, so a list set on a child is
        // never returned here.
        if (this.getRoot() == this) {
            if (this.comparisonTypeList != null) {
                return this.comparisonTypeList;
            }
            return Collections.emptyList();
        }
        return ((FAFComparisonProcess) this.getRoot()).getComparisonTypeList();
    }

    public void setComparisonTypeList(final List<String> comparisonTypeList) {
        this.comparisonTypeList = comparisonTypeList;
    }

    public boolean needPeriod() {
        final List<String> typeList = this.getComparisonTypeList();
        for (String type : typeList) {
            // Returns true as soon as one configured type needs a link map; an empty list yields
            // false.
            if (FAFComparisonEnum.getEnum(type).needLinkMap()) {
                return true;
            }
        }

        return false;
    }

    public Set<FAFComparisonMetaEnum> getBaseComparisonTypeSet() {
        Set<FAFComparisonMetaEnum> set = new HashSet<>();
        final List<String> typeList = this.getComparisonTypeList();
        for (String type : typeList) {
            // The result is the union of every configured type's base types, so a base type shared
            // by two types appears once.
            set.addAll(FAFComparisonEnum.getEnum(type).getBaseComparisonTypeSet());
        }
        return set;
    }

    public Map<String, Map<Long, Long>> getLinkMap() {
        if (this.linkMap == null) {
            return Collections.emptyMap();
        }
        return this.linkMap;
    }

    public void setLinkMap(final Map<String, Map<Long, Long>> linkMap) {
        this.linkMap = linkMap;
    }

}
