/*
 * Turns dimension-mapping schemes of the pa_mappingrelationship entity into DTOs, and finds target
 * dimension values for given source dimension values. Dimension base data rows come either from a
 * form model or from a loaded scheme, and buildDimMappingDTO copies their id, number, name and
 * type-specific source data. A lookup first validates the scheme id and input. It then builds the
 * ordered source and target DTO lists and serializes each model's source values, with defaults
 * filled in, into a JSON string. It queries the scheme's entry rows by that JSON and its CRC32,
 * and pairs the matches back to each model id as success or failure results.
 */
package kd.macc.faf.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.dto.FAFMappingDimensionDTO;
import kd.macc.faf.dto.FAFMappingDimensionQResultDTO;
import kd.macc.faf.enums.DimensionTypeEnum;
import kd.macc.faf.enums.ImportSystemSourceTypeEnum;
import kd.macc.faf.enums.RelationShipMappingDimensionEnum;
import kd.macc.faf.util.CRC32CodeUtils;

/**
 * description: 维度映射关系 模型对应数据Helper
 */
public class FAFMappingRelationShipDataHelper {

    private static final Log logger = LogFactory.getLog(FAFMappingRelationShipDataHelper.class);
    /**
     * Data source number given to every assistant-data dimension in place of a per-dimension
     * source.
     */
    public static final String ASST_DATA_KEY = "bos_assistantdata_detail";

    /**
     * 获得维度列表
     * @param model              IDataModel
     * @param dimensionEnum      维度枚举 SOURCE/TARGET
     * @return List<FAFMappingDimensionDTO>
     */
    public static List<FAFMappingDimensionDTO> getDimensionList(IDataModel model,
        RelationShipMappingDimensionEnum dimensionEnum) {

        // 维度基本信息
        MulBasedataProp mulBasedataProp =
            (MulBasedataProp)model.getDataEntityType().getProperty(dimensionEnum.getCode());
        // Each row of the multi-basedata collection holds the referenced dimension under the
        // fbasedataid sub-property.
        DynamicObjectType subEntityType = mulBasedataProp.getDynamicCollectionItemPropertyType();
        BasedataProp basedataProp = (BasedataProp)subEntityType.getProperties().get("fbasedataid");

        // Rows keep the order they have in the model; unlike getMappingDimensionDTOsBySchema, no
        // sorting by pkid is applied here.
        DynamicObject entity = model.getDataEntity();
        DynamicObjectCollection rows = (DynamicObjectCollection)mulBasedataProp.getValue(entity);
        return rows.stream().map(row -> {
            DynamicObject dimDynamicObject = (DynamicObject)basedataProp.getValue(row);
            return buildDimMappingDTO(dimensionEnum.getCode(), dimDynamicObject);
        }).collect(Collectors.toList());
    }

    /**
     * 通过关键字'分析系统'查询维度映射关系ids
     * @param anaSystemIds ids
     * @return DynamicObjectCollection
     */
    public static DynamicObjectCollection queryMappingByAnaSystem(Object... anaSystemIds) {
        // Returns only id and anasystem of the schemes whose analysis system is among the given
        // ids.
        return QueryServiceHelper.query("pa_mappingrelationship", "id,anasystem",
            new QFilter("anasystem", "in", anaSystemIds).toArray(), null);
    }

    /**
     * 通过关键字'分析系统'加载维度映射关系
     * @param anaSystemId 分析系统id
     * @return Map
     */
    public static Map<Object, DynamicObject> loadMappingByAnaSystem(Long anaSystemId) {
        // Loads through the business data cache, keyed by scheme id, with only the fields the
        // mapping lookup reads.
        return BusinessDataServiceHelper.loadFromCache("pa_mappingrelationship",
            "id,number,sourcedim,targetdim", new QFilter("anasystem", "=", anaSystemId).toArray());
    }

    /**
     * 构建维度映射关系DTO
     * @param dimNumber   维度number
     * @param dimDynamicObject 维度DynamicObject
     * @return FAFMappingDimensionDTO
     */
    private static FAFMappingDimensionDTO buildDimMappingDTO(String dimNumber, DynamicObject dimDynamicObject) {
        FAFMappingDimensionDTO dimensionDTO = new FAFMappingDimensionDTO();
        dimensionDTO.setPkId(dimDynamicObject.getLong("id"));
        dimensionDTO.setNumber(dimDynamicObject.getString("number"));
        dimensionDTO.setName(dimDynamicObject.getString("name"));
        // This is the SOURCE or TARGET role taken from dimNumber, kept apart from the data kind
        // stored in type below.
        dimensionDTO.setDimensionType(RelationShipMappingDimensionEnum.getEnumByCode(dimNumber));
        // 数据公共属性 组装
        String dimensionType = dimDynamicObject.getString("dimensiontype");
        //维度类型 DATABASE：数据库 ASSISTANTDATA：辅助资料 DENUMS: 枚举 OTHER：其他
        switch (DimensionTypeEnum.getEnum(dimensionType)) {
            // Database dimensions take their base data source number from the referenced
            // dimensionsource object and also record the import system source.
            case DATABASE:
                // 数据库类型
                dimensionDTO.setType(dimensionType);
                // 设置数据源标识
                dimensionDTO.setBaseDataSourceNumber(
                    dimDynamicObject.getDynamicObject("dimensionsource").getString("number"));
                dimensionDTO.setImportSystemSourceTypeEnum(
                    ImportSystemSourceTypeEnum.getEnumByCode(dimDynamicObject.getString("systemsource")));
                break;
            // Assistant-data dimensions share the fixed ASST_DATA_KEY source and are told apart by
            // the assistant data type id.
            case ASSISTANTDATA:
                // 辅助资料类型
                dimensionDTO.setType(dimensionType);
                // 设置数据源标识
                dimensionDTO.setBaseDataSourceNumber(ASST_DATA_KEY);
                // 设置辅助资料类别id
                dimensionDTO
                    .setAssistantDataTypeId(dimDynamicObject.getDynamicObject("assistantsource").getLong("id"));
                break;
            case OTHER:
                // 其他类型
                dimensionDTO.setType(dimensionType);
                break;
            // Builds a value-to-title map from the enum entries; Collectors.toMap throws
            // IllegalStateException if two entries share a value.
            case DENUMS:
                // 枚举类型
                Map<String, String> enumMap = dimDynamicObject.getDynamicObjectCollection("entryentityenums").stream()
                    .collect(Collectors.toMap(dy -> dy.getString("value"), dy -> dy.getString("title")));

                dimensionDTO.setType(dimensionType);
                dimensionDTO.setEnumMap(enumMap);
            // Any type not listed leaves type and the source fields unset on the DTO.
            default:
                break;
        }
        return dimensionDTO;
    }

    /**
     * 通过源维度和值匹配返回唯一的维度映射关系
     * @param mappingRelationshipId 维度映射关系的主键id
     * @param sourceDimMappingMap 源维度: key为源维度number, value为源维度对应的值
     */
    public static FAFMappingDimensionQResultDTO queryOneDimMappingBySourceDims(Long mappingRelationshipId,
        Map<String, Object> sourceDimMappingMap) {
        // Wraps the single source map under the placeholder model id 0 so the batch path can be
        // reused; the batch returns one result per map entry, so index 0 is this map's result.
        Map<Long, Map<String, Object>> sourceDimMappingMapMap = new HashMap<>();
        sourceDimMappingMapMap.put(0L, sourceDimMappingMap);
        return queryDimMappingBySourceDims(mappingRelationshipId, sourceDimMappingMapMap).get(0);
    }

    /**
     * 通过源维度和值匹配返回对应的维度映射关系
     * @param mappingRelationshipId 维度映射关系的主键id
     * @param sourceDimMappingMapMap 源维度集合根据模型分组: key为模型id, value: key为源维度number, value为源维度对应的值
     */
    public static List<FAFMappingDimensionQResultDTO>
        queryDimMappingBySourceDims(Long mappingRelationshipId, Map<Long, Map<String, Object>> sourceDimMappingMapMap) {
        // Step 1.参数校验
        DynamicObject dimMappingScheme = validateMappingSchema(mappingRelationshipId, sourceDimMappingMapMap);
        // Step 2.构建需要的数据
        List<FAFMappingDimensionDTO> sourceDimMappingDTOs =
            getMappingDimensionDTOsBySchema(dimMappingScheme, RelationShipMappingDimensionEnum.SOURCE.getCode());
        List<FAFMappingDimensionDTO> targetDimMappingDTOs =
            getMappingDimensionDTOsBySchema(dimMappingScheme, RelationShipMappingDimensionEnum.TARGET.getCode());

        // modelId : sourcedimjson
        Map<Long, String> sourceDimJsonMap = transferSourceDimToJsonMap(sourceDimMappingMapMap, sourceDimMappingDTOs);

        // 计算源维度json的crc32
        List<Long> sourceDimJsonCrc32List = sourceDimJsonMap.values().stream()
            .map(sourceDimJson -> CRC32CodeUtils.encode(sourceDimJson.getBytes(StandardCharsets.UTF_8))).collect(Collectors.toList());
        // Step 3.查询维度映射关系
        QFilter schemaIdFilter = new QFilter("id", "=", mappingRelationshipId);
        // The checksum and the exact text are both filtered on: the CRC32 narrows rows by a
        // number, while the text comparison rules out different JSON strings that share a
        // checksum. The JSON must match character for character, so key order and defaults matter.
        QFilter CRC32Filter = new QFilter("entryentity.sourcedimcrc", "in", sourceDimJsonCrc32List);
        QFilter sourceDimFilter = new QFilter("entryentity.sourcedimtext", "in", sourceDimJsonMap.values());
        DynamicObjectCollection dynamicObjects =
            QueryServiceHelper.query("pa_mappingrelationship", "entryentity.sourcedimtext,entryentity.targetdimtext",
                new QFilter[] {schemaIdFilter, CRC32Filter, sourceDimFilter});

        // The rows belong to the one scheme and are matched back to models by their source JSON
        // text.
        return buildMappingDimensionQResultDTOs(dynamicObjects, sourceDimJsonMap, sourceDimMappingDTOs,
            targetDimMappingDTOs, dimMappingScheme.getString("number"));
    }

    /**
     * 维度映射关系方案的参数校验
     */
    private static DynamicObject validateMappingSchema(Long mappingRelationshipId,
        Map<Long, Map<String, Object>> sourceDimMappingMapList) {

        // 1.主键id校验
        if (mappingRelationshipId == null || mappingRelationshipId <= 0) {
            // Null, zero or negative ids are rejected before any query runs.
            final String msg = "查询的维度映射关系主键id不合法,mappingRelationshipId : " + mappingRelationshipId;
            logger.error(msg);
            throw new KDBizException(ResManager.loadKDString("查询的维度映射关系主键ID不合法。",
                "FAFMappingRelationShipDataHelper_0", "macc-faf-common", new Object[0]));
        }

        // 2.查询的源维度参数校验
        if (CollectionUtils.isEmpty(sourceDimMappingMapList)) {
            // A null or empty outer map fails here; an empty inner map for one model still passes
            // and later gets all-default values.
            final String msg = "查询的维度映射关系源维度参数不合法,sourceDimMappingMap : " + sourceDimMappingMapList;
            logger.error(msg);
            throw new KDBizException(ResManager.loadKDString("查询的维度映射关系源维度参数不合法。",
                "FAFMappingRelationShipDataHelper_1", "macc-faf-common", new Object[0]));
        }

        // 3.查询的维度映射关系方案是否存在
        DynamicObject dimMappingScheme =
            BusinessDataServiceHelper.loadSingleFromCache("pa_mappingrelationship",
                "id,number,sourcedim,targetdim", new QFilter("id", "=", mappingRelationshipId).toArray());
        // A missing scheme fails as well, instead of yielding results with no matches.
        if (dimMappingScheme == null) {
            final String msg = "查询的维度映射关系方案不存在,mappingRelationshipId : " + mappingRelationshipId;
            logger.error(msg);
            throw new KDBizException(ResManager.loadKDString("查询的维度映射关系方案不存在。",
                "FAFMappingRelationShipDataHelper_2", "macc-faf-common", new Object[0]));
        }

        return dimMappingScheme;
    }

    /**
     * 根据维度映射关系方案获取指定维度的映射关系DTO
     * @param dimMappingScheme 维度映射关系方案
     * @param dimensionCode 维度code
     */
    public static List<FAFMappingDimensionDTO> getMappingDimensionDTOsBySchema(DynamicObject dimMappingScheme,
        String dimensionCode) {
        // Sorting by the multi-basedata row pkid fixes the dimension order, which decides the key
        // order of the source JSON built in transferSourceDimToJsonMap; another order would change
        // the string compared against sourcedimtext.
        List<FAFMappingDimensionDTO> sourceDimMappingDTOs =
            dimMappingScheme.getDynamicObjectCollection(dimensionCode).stream()
                .sorted(Comparator.comparing(dy -> dy.getLong("pkid")))
                .map(sourceDim -> buildDimMappingDTO(dimensionCode, sourceDim.getDynamicObject("fbasedataid")))
                .collect(Collectors.toList());
        return sourceDimMappingDTOs;
    }

    /**
     * 将源维度值&默认值 转换为源维度唯一值的Map
     * @param sourceDimMappingMapMap 源维度
     * @param sourceDimMappingDTOs 源维度数据源
     * @return Map<Long, String>: key为模型id, value为JSON
     */
    private static Map<Long, String> transferSourceDimToJsonMap(Map<Long, Map<String, Object>> sourceDimMappingMapMap,
        List<FAFMappingDimensionDTO> sourceDimMappingDTOs) {
        // LinkedHashMap keeps the models in input iteration order, which also becomes the order of
        // the results.
        Map<Long, String> sourceDimJsonToModelIdMap = new LinkedHashMap<>(sourceDimMappingMapMap.size());

        for (Map.Entry<Long, Map<String, Object>> longMapEntry : sourceDimMappingMapMap.entrySet()) {
            Long modelId = longMapEntry.getKey();
            Map<String, Object> sourceDimMappingMap = longMapEntry.getValue();
            // Only numbers of the scheme's source dimensions become keys; other keys in the input
            // map are dropped.
            Map<String, Object> sourceDimJsonMapWithDefaultValue = new LinkedHashMap<>(sourceDimMappingDTOs.size());

            for (FAFMappingDimensionDTO sourceDimMappingDTO : sourceDimMappingDTOs) {
                String number = sourceDimMappingDTO.getNumber();
                String type = sourceDimMappingDTO.getType();
                DimensionTypeEnum dimensionTypeEnum = DimensionTypeEnum.getEnum(type);
                // 对源维度值填充默认值
                Object value = sourceDimMappingMap.get(number);

                switch (dimensionTypeEnum) {
                    case DATABASE:
                    case ASSISTANTDATA:
                        // Missing database and assistant-data values default to 0L, other and enum
                        // values to the empty string. For example, with source dims org (DATABASE)
                        // then cur (OTHER) and input {org=100}, the JSON becomes
                        // {"org":100,"cur":""}.
                        sourceDimJsonMapWithDefaultValue.put(number, value == null ? 0L : value);
                        break;
                    case OTHER:
                    case DENUMS:
                        sourceDimJsonMapWithDefaultValue.put(number, value == null ? "" : value);
                        break;
                    default:
                        // A source dimension whose type is not one of the four handled kinds
                        // aborts the whole batch.
                        throw new KDBizException(ResManager.loadKDString("不支持的维度类型",
                            "FAFMappingRelationShipDataHelper_3", "macc-faf-common", new Object[0]));
                }
            }
            sourceDimJsonToModelIdMap.put(modelId, JSON.toJSONString(sourceDimJsonMapWithDefaultValue));
        }
        return sourceDimJsonToModelIdMap;
    }

    /**
     * 构建源维度映射关系查询结果封装DTO
     * @param dynamicObjects 数据库对象结果集
     * @param sourceDimJsonMap 源维度Json Map
     * @param sourceDimMappingDTOs 源维度映射关系DTO
     * @param targetDimMappingDTOs 目标维度映射关系DTO
     * @param schemaNumber 方案number
     * @return List<FAFMappingDimensionQResultDTO>
     */
    private static List<FAFMappingDimensionQResultDTO> buildMappingDimensionQResultDTOs(
        DynamicObjectCollection dynamicObjects, Map<Long, String> sourceDimJsonMap,
        List<FAFMappingDimensionDTO> sourceDimMappingDTOs, List<FAFMappingDimensionDTO> targetDimMappingDTOs,
        String schemaNumber) {
        // Query rows are keyed by their source JSON text; two rows with the same source text make
        // Collectors.toMap throw IllegalStateException.
        List<FAFMappingDimensionQResultDTO> paMappingDimensionQResultDTOS =
            new ArrayList<>(sourceDimJsonMap.size());
        // 组装一个源维度json:目标维度json 的map
        Map<String, String> sourceToTargetJsonMap = dynamicObjects.stream()
            .collect(Collectors.toMap(entry -> entry.getString("entryentity.sourcedimtext"),
                entry -> entry.getString("entryentity.targetdimtext")));

        // These two sets only feed the log lines written after the loop.
        Set<Long> existMappingModelIds = new LinkedHashSet<>(sourceDimJsonMap.size());
        Set<Long> notExistMappingModelIds = new LinkedHashSet<>(sourceDimJsonMap.size());

        // 构建查询结果
        for (Map.Entry<Long, String> longStringEntry : sourceDimJsonMap.entrySet()) {
            Long modelId = longStringEntry.getKey();
            String sourceDimJson = longStringEntry.getValue();
            // A model whose JSON has no row, or whose row has a blank target text, is reported as
            // a failure.
            String targetDimJson = sourceToTargetJsonMap.get(sourceDimJson);
            FAFMappingDimensionQResultDTO dimensionQResultDTO;

            if (StringUtils.isNotBlank(targetDimJson)) {
                // 存在对应的目标维度映射关系
                existMappingModelIds.add(modelId);
                // Success results also carry the target values, parsed into a LinkedHashMap so
                // their key order follows the stored JSON.
                dimensionQResultDTO =
                    new FAFMappingDimensionQResultDTO(modelId, true,
                        ResManager.loadKDString("成功", "FAFMappingRelationShipDataHelper_4",
                            "macc-faf-common",
                            new Object[0]));
                // 填充目标维度映射数据Map
                dimensionQResultDTO.setTargetDimensionDataMap(JSON.parseObject(targetDimJson,
                    new TypeReference<LinkedHashMap<String, Object>>() {}));
            } else {
                // 不存在对应的目标维度映射关系
                notExistMappingModelIds.add(modelId);
                dimensionQResultDTO =
                    new FAFMappingDimensionQResultDTO(modelId, false,
                        ResManager.loadKDString("目标维度映射关系不存在。",
                            "FAFMappingRelationShipDataHelper_5", "macc-faf-common", new Object[0]));
            }

            // 填充源维度映射关系DTO
            dimensionQResultDTO.setSourceDimensionDTOs(sourceDimMappingDTOs);
            // 填充目标维度映射关系DTO
            dimensionQResultDTO.setTargetDimensionDTOs(targetDimMappingDTOs);
            // 填充源维度映射数据Map
            dimensionQResultDTO.setSourceDimensionDataMap(JSON.parseObject(sourceDimJson,
                new TypeReference<LinkedHashMap<String, Object>>() {}));
            // Every result gets the same source and target DTO list instances, plus the source
            // values parsed back from the defaulted JSON, so filled-in defaults show up there too.
            paMappingDimensionQResultDTOS.add(dimensionQResultDTO);
        }
        // Both sets are logged at error level with the scheme number, whether or not any mapping
        // was found.
        logger.error(String.format("映射方案标识为 : %s中目标维度映射关系存在对应的模型Id为: %s", schemaNumber, existMappingModelIds));
        logger.error(String.format("映射方案标识为 : %s中目标维度映射关系不存在对应的模型Id为: %s", schemaNumber, notExistMappingModelIds));

        return paMappingDimensionQResultDTOS;
    }

}
