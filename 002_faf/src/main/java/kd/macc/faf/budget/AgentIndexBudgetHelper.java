/*
 * Reads an agent index's analysis dimensions and turns each into a DTO for budget editing.
 * getDimensionList loads the faf_agentindex record and collects the dimension ids of its dimentry
 * rows, excluding organisation and period rows. It then loads those pa_dimension records, maps
 * each by its value type, and appends one synthetic budget-target entry. queryAnalysisPeriod
 * separately fetches an analysis period by its number.
 */
package kd.macc.faf.budget;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.budget.dto.AgentIndexBudgetDTO;
import kd.macc.faf.enums.FAFDimensionTypeEnum;

/**
 * 代理指标预算编制的维度辅助工具类
 */
public class AgentIndexBudgetHelper {
    public static final String ASST_DATA_KEY = "bos_assistantdata_detail";

    /**
     * 查询Dimension数据集合
     */
    public static List<AgentIndexBudgetDTO> getDimensionList(Long index) {
        Set<Long> dimensionids = getIndexDimensionIds(index);
        return getDimensionInfoByIds(dimensionids);
    }

    /**
     * 查询维度数据，并追加预算目标
     */
    public static List<AgentIndexBudgetDTO> getDimensionInfoByIds(Set<Long> dimensionids) {
        DynamicObject[] dynamicObjects = queryIndexDimensionDys(dimensionids);
        // 存储维度名称、编号、ID映射列表
        if (dynamicObjects.length == 0) {
            return new ArrayList<>(8);
        }

        List<AgentIndexBudgetDTO> dtos = new ArrayList<>(dynamicObjects.length);
        for (DynamicObject dy : dynamicObjects) {
            AgentIndexBudgetDTO agentIndexBudgetDTO = AgentIndexBudgetHelper.buildDimMappingDTO(dy);
            dtos.add(agentIndexBudgetDTO);
        }
        // The budget target always follows every real dimension.
        dtos.add(buildBudgetaryTarget());
        return dtos;
    }

    // 查询指标定义维表集合（不含组织、期间维度）
    public static Set<Long> getIndexDimensionIds(Long index) {
        // Gathers ids from each loaded index and drops rows whose dimnesstype is the organisation
        // or period code. The set collapses ids that repeat across rows.
        DynamicObject[] dynamicObjects = queryIndexDimensions(index);
        Set<Long> dimensionids = new HashSet<>();
        for (DynamicObject dynamicObject : dynamicObjects) {
            List<Long> dimensionDataIds = dynamicObject.getDynamicObjectCollection("dimentry")
                    .stream()
                    .filter(dy -> {
                        String dimNessType = dy.getString("dimnesstype");
                        return !AgentIndexDimNessEnum.ORG.getCode().equals(dimNessType) && !AgentIndexDimNessEnum.PERIOD.getCode().equals(dimNessType);
                    })
                    .map(v -> v.getLong("dimension_id"))
                    .collect(Collectors.toList());
            dimensionids.addAll(dimensionDataIds);
        }
        return dimensionids;
    }

    public static DynamicObject queryAnalysisPeriod(String number) {
        QFilter qFilter = new QFilter("number", QCP.equals, number);
        return BusinessDataServiceHelper.loadSingle("pa_analysisperiod", qFilter.toArray());
    }

    /**
     * Synthetic entry with id 0, number btarget, a localised name and the OTHER type, so it can
     * sit beside real dimensions.
     */
    private static AgentIndexBudgetDTO buildBudgetaryTarget() {
        AgentIndexBudgetDTO dto = new AgentIndexBudgetDTO();
        dto.setPkId(0l);
        dto.setNumber("btarget");
        dto.setName(ResManager.loadKDString("预算目标", "AgentIndexBudgetHelper_0", "macc-faf-business"));
        dto.setType(FAFDimensionTypeEnum.OTHER.getCode());
        return dto;
    }

    /**
     * Copies id, number and name, then fills fields specific to the type. Basedata dimensions get
     * their source entity's number, and assistant-data ones get the fixed detail entity plus their
     * assistant type id. Enum ones get a value-to-title map, and types outside the switch are left
     * with no type set.
     */
    private static AgentIndexBudgetDTO buildDimMappingDTO(DynamicObject dimDynamicObject) {
        // 构建要返回的模型
        AgentIndexBudgetDTO dimensionDTO = new AgentIndexBudgetDTO();
        dimensionDTO.setPkId(dimDynamicObject.getLong("id"));
        dimensionDTO.setNumber(dimDynamicObject.getString("number"));
        dimensionDTO.setName(dimDynamicObject.getString("name"));
        // 维度取值类型
        String dimensionType = dimDynamicObject.getString("dimensiontype");
        switch (FAFDimensionTypeEnum.getEnum(dimensionType)) {
            case DATABASE:
                dimensionDTO.setType(dimensionType);
                dimensionDTO.setBaseDataSourceNumber(dimDynamicObject.getDynamicObject("dimensionsource").getString("number"));
                break;
            case ASSISTANTDATA:
                dimensionDTO.setType(dimensionType);
                dimensionDTO.setBaseDataSourceNumber(ASST_DATA_KEY);
                dimensionDTO.setAssistantDataTypeId(dimDynamicObject.getDynamicObject("assistantsource").getLong("id"));
                break;
            case OTHER:
                dimensionDTO.setType(dimensionType);
                break;
            case DENUMS:
                // Collectors.toMap throws IllegalStateException if two enum rows share a value.
                Map<String, String> enumMap = dimDynamicObject.getDynamicObjectCollection("entryentityenums")
                        .stream()
                        .collect(Collectors.toMap(dy -> dy.getString("value"), dy -> dy.getString("title")));
                dimensionDTO.setType(dimensionType);
                dimensionDTO.setEnumMap(enumMap);
                break;
            default:
                break;
        }
        return dimensionDTO;
    }

    /**
     * 查询指标定义维表 单据体数据
     */
    private static DynamicObject[] queryIndexDimensions(Long indexId) {
        // Loads only the index's id, name and number and its dimension entry columns.
        return BusinessDataServiceHelper.load("faf_agentindex", "id,name,number,dimentry.dimension,dimentry.dimnesstype", new QFilter("id", QCP.equals, indexId).toArray());
    }

    /**
     * 查询维度表
     */
    private static DynamicObject[] queryIndexDimensionDys(Set<Long> dimensionids) {
        // 构建维度查询模型
        QFilter qFilter = new QFilter("id", QCP.in, dimensionids);
        // Selects just the fields buildDimMappingDTO reads, including the referenced source
        // records and the enum entry rows.
        return BusinessDataServiceHelper.load("pa_dimension", "id,name,number,dimensiontype,dimensionsource,assistantsource,entryentityenums", qFilter.toArray());
    }

}
