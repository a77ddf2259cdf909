package kd.macc.faf.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.dto.MappingRelationShipDTO;
import kd.macc.faf.dto.OlapDataExtractingDTO;
import kd.macc.faf.enums.DataSourceTypeEnum;
import kd.macc.faf.enums.DimensionNecessityEnum;
import kd.macc.faf.enums.DimensionSelectTypeEnum;
import kd.macc.faf.enums.ImportSystemSourceTypeEnum;
import kd.macc.faf.enums.OlapFromServiceEnum;
import kd.macc.faf.enums.SelectTypeEnum;
import kd.macc.faf.model.impl.DataSourceConfigModel;
import kd.macc.faf.mservice.ModelCommonServiceHelper;
import kd.macc.faf.olap.driver.OlapRequestParam;
import kd.macc.faf.olap.driver.bcm.BcmOlapRequestParam;
import kd.macc.faf.olap.driver.epm.EpmOlapRequestParam;

/**
 * 数据同步方案工具类
 */
public class FAFSyncDataSchemeHelper {

    private static final Log logger = LogFactory.getLog(FAFSyncDataSchemeHelper.class);

    private FAFSyncDataSchemeHelper() {
    }

    /**
     * 构建多维（BCM/EPM）数据源同步方案的取数信息
     * <ul>
     * <li>维度映射：取数据源维度的，数据源维度为行键维度，成员 id 写入目标维度；取映射关系的，映射的来源维度对应的
     * 数据源维度为行键维度（单一来源时成员 id 写入目标维度，多来源时写入来源维度），由映射转换为目标成员；常量写入缺省值。</li>
     * <li>度量映射：取数据源度量的，度量的成员组合（度量映射表）所在维度为转换维度，成员组合对应目标度量，成员加入过滤；
     * 常量写入缺省值。</li>
     * <li>数据源配置的维度成员过滤加入过滤。</li>
     * </ul>
     *
     * @param schemeId 同步方案 id
     * @param orgIdSet 取数组织
     * @param periodIdSet 取数期间
     * @return 取数信息；方案不存在或数据源不是多维数据源时为 null
     */
    public static OlapDataExtractingDTO buildOlapDataExtractingDTO(Long schemeId, Set<Long> orgIdSet, Set<Long> periodIdSet) {
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, "pa_syncdataschema");
        DynamicObject datasource = scheme == null ? null : scheme.getDynamicObject("datasource");
        if (datasource == null) {
            return null;
        }
        DataSourceConfigModel config = new DataSourceConfigModel();
        config.loadFromDynamicObject(BusinessDataServiceHelper.loadSingleFromCache(datasource.getPkValue(), "pa_datasourceconfig"));
        DataSourceTypeEnum dataSourceType = config.getDataSourceTypeEnum();
        OlapFromServiceEnum fromService = DataSourceTypeEnum.transImportEnumToOlapEnum(dataSourceType);
        OlapRequestParam requestParam = config.getOlapRequestParam();
        if (fromService == null || requestParam == null) {
            return null;
        }
        OlapDataExtractingDTO dto = new OlapDataExtractingDTO();
        dto.setSchemeId(schemeId);
        dto.setDataSourceTypeEnum(fromService);
        dto.setModuleId(requestParam.getModuleId());
        dto.setCubeCatelog(getCubeCatelog(requestParam));
        dto.setOrgIdSet(orgIdSet == null ? new LinkedHashSet<>(0) : new LinkedHashSet<>(orgIdSet));
        dto.setPeriodIdSet(periodIdSet == null ? new LinkedHashSet<>(0) : new LinkedHashSet<>(periodIdSet));

        // 分析模型：组织、期间维度和明细表
        DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache(
                scheme.getDynamicObject("analysismodel").getPkValue(), "pa_analysismodel");
        dto.setAnalysisModelId(model.getLong("id"));
        for (DynamicObject entry : model.getDynamicObjectCollection("dimension_entry")) {
            String necessity = entry.getString("necessity_dim");
            if (DimensionNecessityEnum.ORG.getCode().equals(necessity)) {
                dto.setOrgDimNumber(entry.getDynamicObject("dimension").getString("number"));
            } else if (DimensionNecessityEnum.PERIOD.getCode().equals(necessity)) {
                dto.setPeriodDimNumber(entry.getDynamicObject("dimension").getString("number"));
            }
        }
        String detailEntity = ModelCommonServiceHelper.getTableNumber_d(model);
        dto.setAnalysisModelDyObj(detailEntity);
        MainEntityType detailType = EntityMetadataCache.getDataEntityType(detailEntity);
        dto.setHaveTime(detailType.getProperty("createtime") != null);
        dto.setCreateStamp(detailType.getProperty("createstamp") != null);

        ImportSystemSourceTypeEnum importType = dataSourceType.getImportSystemSourceTypeEnum();
        String prefix = fromService == OlapFromServiceEnum.BCM ? "cm" : "epm";
        Map<Long, String> fafDimToOlapDim = loadDimensionMapping(dto, importType, prefix);

        buildDimensionMapping(dto, scheme.getDynamicObjectCollection("dimensionmapentry"), fafDimToOlapDim);
        buildMeasureMapping(dto, scheme.getDynamicObjectCollection("measuremapentry"), importType, prefix);

        // 数据源配置的维度成员过滤
        for (DataSourceConfigModel.FilterEntry filterEntry : config.getFilterEntries()) {
            dto.addDimFilter(filterEntry.getDimNumber(), filterEntry.getMemberNumbers());
        }
        return dto;
    }

    private static String getCubeCatelog(OlapRequestParam requestParam) {
        if (requestParam instanceof EpmOlapRequestParam) {
            Long datasetId = ((EpmOlapRequestParam) requestParam).getDatasetId();
            return datasetId == null ? null : String.valueOf(datasetId);
        }
        if (requestParam instanceof BcmOlapRequestParam) {
            return ((BcmOlapRequestParam) requestParam).getCubeCatelog();
        }
        return null;
    }

    /**
     * 体系的维度映射：填入数据源维度的成员实体，返回分析系统维度 id -> 数据源维度
     */
    private static Map<Long, String> loadDimensionMapping(OlapDataExtractingDTO dto, ImportSystemSourceTypeEnum importType,
                                                          String prefix) {
        DynamicObjectCollection rows = QueryServiceHelper.query(importType.getDimmappingTable(),
                String.format("dimension,%1$sdimnumber as imdimnumber,membermodel", prefix),
                new QFilter(prefix + "model", "=", dto.getModuleId()).toArray());
        Map<Long, String> fafDimToOlapDim = new HashMap<>(rows.size());
        for (DynamicObject row : rows) {
            String olapDim = row.getString("imdimnumber");
            fafDimToOlapDim.put(row.getLong("dimension"), olapDim);
            String memberEntity = row.getString("membermodel");
            if (StringUtils.isNotEmpty(memberEntity)) {
                dto.getDimEntityMapping().put(olapDim, memberEntity);
            }
        }
        return fafDimToOlapDim;
    }

    private static void buildDimensionMapping(OlapDataExtractingDTO dto, DynamicObjectCollection dimEntry,
                                              Map<Long, String> fafDimToOlapDim) {
        for (DynamicObject row : dimEntry) {
            String targetDim = row.getDynamicObject("dimension").getString("number");
            String selectType = row.getString("dimensionselecttype");
            DynamicObject mappingObj = row.getDynamicObject("mappingrelationship");
            String dimensionField = row.getString("dimensionfield");
            if (DimensionSelectTypeEnum.MAPPING.getCode().equals(selectType) && mappingObj != null) {
                MappingRelationShipDTO mapping = buildMappingRelationShip(mappingObj.getPkValue(), targetDim, fafDimToOlapDim);
                dto.getMappingRelationShipDTOs().add(mapping);
                for (int i = 0; i < mapping.getSourceOlapDimNumbers().size(); i++) {
                    String olapDim = mapping.getSourceOlapDimNumbers().get(i);
                    dto.getFieldMappings().put(olapDim, mapping.getSourceFieldNames().get(i));
                    dto.addRowKeyDim(olapDim);
                }
            } else if (DimensionSelectTypeEnum.CONSTANT.getCode().equals(selectType)) {
                dto.getDefaultValueMap().put(targetDim, row.get("dimdefaultvalue"));
            } else if (StringUtils.isNotEmpty(dimensionField)) {
                dto.getFieldMappings().put(dimensionField, targetDim);
                dto.addRowKeyDim(dimensionField);
            }
        }
    }

    /**
     * 读取映射关系：来源维度、来源成员组合到目标成员的映射
     */
    public static MappingRelationShipDTO buildMappingRelationShip(Object mappingId, String targetDim,
                                                                  Map<Long, String> fafDimToOlapDim) {
        DynamicObject mapping = BusinessDataServiceHelper.loadSingleFromCache(mappingId, "pa_mappingrelationship");
        MappingRelationShipDTO dto = new MappingRelationShipDTO();
        dto.setMappingId(mapping.getLong("id"));
        dto.setNumber(mapping.getString("number"));
        dto.setTargetDimensionNumber(targetDim);
        DynamicObjectCollection sourceDims = mapping.getDynamicObjectCollection("sourcedim");
        for (DynamicObject sourceDim : sourceDims) {
            DynamicObject dimension = sourceDim.getDynamicObject("fbasedataid");
            String sourceNumber = dimension.getString("number");
            dto.getSourceDimensionNumbers().add(sourceNumber);
            String olapDim = fafDimToOlapDim.get(dimension.getLong("id"));
            dto.getSourceOlapDimNumbers().add(olapDim == null ? sourceNumber : olapDim);
            dto.getSourceFieldNames().add(sourceDims.size() == 1 ? targetDim : sourceNumber);
        }
        for (DynamicObject entry : mapping.getDynamicObjectCollection("entryentity")) {
            Map<?, ?> sourceValues = SerializationUtils.fromJsonString(entry.getString("sourcedimtext"), LinkedHashMap.class);
            Map<?, ?> targetValues = SerializationUtils.fromJsonString(entry.getString("targetdimtext"), LinkedHashMap.class);
            if (sourceValues == null || targetValues == null) {
                continue;
            }
            List<Object> key = new ArrayList<>(dto.getSourceDimensionNumbers().size());
            for (String sourceNumber : dto.getSourceDimensionNumbers()) {
                key.add(sourceValues.get(sourceNumber));
            }
            dto.putMapping(key, targetValues.get(targetDim));
        }
        return dto;
    }

    /**
     * 度量映射：取数据源度量的目标度量，按其成员组合（度量映射表中编码连接成的“数据源度量”值）确定转换维度和成员
     */
    private static void buildMeasureMapping(OlapDataExtractingDTO dto, DynamicObjectCollection measureEntry,
                                            ImportSystemSourceTypeEnum importType, String prefix) {
        // 度量映射表：度量 -> [维度, 成员]
        DynamicObjectCollection rows = QueryServiceHelper.query(importType.getMeasureMappingTable(),
                String.format("measure,entryentity.%1$sdimnumber as imdimnumber,entryentity.membernumber as membernumber", prefix),
                new QFilter(prefix + "model", "=", dto.getModuleId()).toArray());
        Map<Object, List<String[]>> measureMembers = new LinkedHashMap<>(rows.size());
        for (DynamicObject row : rows) {
            measureMembers.computeIfAbsent(row.getLong("measure"), k -> new ArrayList<>(2))
                    .add(new String[]{row.getString("imdimnumber"), row.getString("membernumber")});
        }
        // 成员编码连接串 -> 维度
        Map<String, List<String>> dimsOfMemberCombo = new HashMap<>(measureMembers.size());
        for (List<String[]> pairs : measureMembers.values()) {
            List<String> dims = new ArrayList<>(pairs.size());
            StringBuilder combo = new StringBuilder();
            for (String[] pair : pairs) {
                dims.add(pair[0]);
                combo.append(combo.length() == 0 ? "" : ",").append(pair[1]);
            }
            dimsOfMemberCombo.put(combo.toString(), dims);
        }

        Map<String, Map<String, String>> measureDimMembers = new LinkedHashMap<>(measureEntry.size());
        for (DynamicObject row : measureEntry) {
            String targetMeasure = row.getDynamicObject("measure").getString("number");
            String selectType = row.getString("selecttype");
            if (SelectTypeEnum.CONSTANT.getCode().equals(selectType)) {
                dto.getDefaultValueMap().put(targetMeasure, row.get("measuredefaultvalue"));
            } else if (SelectTypeEnum.MEASUREFIELD.getCode().equals(selectType)) {
                String measureField = row.getString("measurefield");
                List<String> dims = measureField == null ? null : dimsOfMemberCombo.get(measureField);
                if (dims == null) {
                    logger.info(String.format("[FAF] sync schema measure %s: member combination %s is not mapped.",
                            targetMeasure, measureField));
                    continue;
                }
                List<String> members = Arrays.asList(measureField.split(","));
                Map<String, String> dimMembers = new LinkedHashMap<>(dims.size());
                for (int i = 0; i < dims.size(); i++) {
                    dimMembers.put(dims.get(i), members.get(i));
                    dto.addTransDim(dims.get(i));
                }
                measureDimMembers.put(targetMeasure, dimMembers);
            }
        }
        // 转换维度的成员过滤为各度量所用成员的并集；度量的成员组合须覆盖全部转换维度
        List<String> transDims = dto.getSelectDimensionMap().get(OlapDataExtractingDTO.SELECT_TYPE_TRANS);
        Map<String, Set<String>> transMembers = new LinkedHashMap<>(transDims.size());
        for (Map.Entry<String, Map<String, String>> en : measureDimMembers.entrySet()) {
            List<String> key = new ArrayList<>(transDims.size());
            for (String dim : transDims) {
                key.add(en.getValue().get(dim));
            }
            if (key.contains(null)) {
                logger.info(String.format("[FAF] sync schema measure %s does not fix a member of every dimension %s.",
                        en.getKey(), transDims));
                continue;
            }
            dto.getTransformFieldIndexMap().put(key, en.getKey());
            for (int i = 0; i < transDims.size(); i++) {
                transMembers.computeIfAbsent(transDims.get(i), k -> new LinkedHashSet<>()).add(key.get(i));
            }
        }
        for (Map.Entry<String, Set<String>> en : transMembers.entrySet()) {
            dto.addDimFilter(en.getKey(), en.getValue());
        }
    }
}
