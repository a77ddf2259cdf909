package kd.macc.faf.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * 维度映射关系（pa_mappingrelationship）在多维数据同步中的取数信息
 * <p>
 * 来源维度成员值组合（按来源维度顺序以“_”连接）映射到目标维度成员 id。
 */
public class MappingRelationShipDTO implements Serializable {

    private static final long serialVersionUID = 2364089131506427843L;

    /**
     * 多个来源维度成员值的连接符
     */
    public static final String KEY_SEPARATOR = "_";

    private Long mappingId;

    private String number;

    /**
     * 目标维度（分析模型维度）编码
     */
    private String targetDimensionNumber;

    /**
     * 来源维度（分析系统维度）编码，按映射关系中的顺序
     */
    private List<String> sourceDimensionNumbers = new ArrayList<>(2);

    /**
     * 来源维度在数据源（OLAP）中的维度编码，与来源维度一一对应
     */
    private List<String> sourceOlapDimNumbers = new ArrayList<>(2);

    /**
     * 取数时来源维度成员 id 写入的字段，与来源维度一一对应
     */
    private List<String> sourceFieldNames = new ArrayList<>(2);

    /**
     * 来源成员值组合 -> 目标维度成员 id
     */
    private Map<String, Object> dimMembersIdMapping = new LinkedHashMap<>(16);

    /**
     * 由来源维度成员值构造映射键
     */
    public static String buildSourceKey(List<?> sourceValues) {
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < sourceValues.size(); i++) {
            if (i > 0) {
                key.append(KEY_SEPARATOR);
            }
            key.append(sourceValues.get(i));
        }
        return key.toString();
    }

    public void putMapping(List<?> sourceValues, Object targetValue) {
        dimMembersIdMapping.put(buildSourceKey(sourceValues), targetValue);
    }

    /**
     * @return 来源成员值组合对应的目标维度成员 id，无映射时为 null
     */
    public Object getTargetValue(List<?> sourceValues) {
        return dimMembersIdMapping.get(buildSourceKey(sourceValues));
    }

    /**
     * 反查：映射到给定目标成员的来源成员值
     *
     * @param targetIds 目标维度成员 id
     * @return 每个来源维度（按顺序）被映射到这些目标成员的来源成员值
     */
    public List<Set<String>> getSourceValuesOfTargets(Collection<Long> targetIds) {
        List<Set<String>> sourceValues = new ArrayList<>(sourceDimensionNumbers.size());
        for (int i = 0; i < sourceDimensionNumbers.size(); i++) {
            sourceValues.add(new LinkedHashSet<>());
        }
        for (Map.Entry<String, Object> en : dimMembersIdMapping.entrySet()) {
            Object target = en.getValue();
            if (target == null || !containsId(targetIds, target)) {
                continue;
            }
            String[] parts = sourceDimensionNumbers.size() > 1
                    ? en.getKey().split(KEY_SEPARATOR, -1) : new String[]{en.getKey()};
            for (int i = 0; i < parts.length && i < sourceValues.size(); i++) {
                sourceValues.get(i).add(parts[i]);
            }
        }
        return sourceValues;
    }

    private static boolean containsId(Collection<Long> ids, Object value) {
        if (ids == null) {
            return false;
        }
        for (Long id : ids) {
            if (id != null && Objects.equals(id.toString(), value.toString())) {
                return true;
            }
        }
        return false;
    }

    public Long getMappingId() {
        return mappingId;
    }

    public void setMappingId(Long mappingId) {
        this.mappingId = mappingId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getTargetDimensionNumber() {
        return targetDimensionNumber;
    }

    public void setTargetDimensionNumber(String targetDimensionNumber) {
        this.targetDimensionNumber = targetDimensionNumber;
    }

    public List<String> getSourceDimensionNumbers() {
        return sourceDimensionNumbers;
    }

    public void setSourceDimensionNumbers(List<String> sourceDimensionNumbers) {
        this.sourceDimensionNumbers = sourceDimensionNumbers;
    }

    public List<String> getSourceOlapDimNumbers() {
        return sourceOlapDimNumbers;
    }

    public void setSourceOlapDimNumbers(List<String> sourceOlapDimNumbers) {
        this.sourceOlapDimNumbers = sourceOlapDimNumbers;
    }

    public List<String> getSourceFieldNames() {
        return sourceFieldNames;
    }

    public void setSourceFieldNames(List<String> sourceFieldNames) {
        this.sourceFieldNames = sourceFieldNames;
    }

    public Map<String, Object> getDimMembersIdMapping() {
        return dimMembersIdMapping;
    }

    public void setDimMembersIdMapping(Map<String, Object> dimMembersIdMapping) {
        this.dimMembersIdMapping = dimMembersIdMapping;
    }

    @Override
    public String toString() {
        return "MappingRelationShipDTO{number='" + number + "', target='" + targetDimensionNumber + "', sources="
                + sourceDimensionNumbers + ", olapDims=" + sourceOlapDimNumbers + ", mappings=" + dimMembersIdMapping.size()
                + '}';
    }
}
