/*
 * Checks agent-index records before they are saved: unique numbers and names, a well-formed change
 * threshold, the FAS index chosen either directly or per analysis scene, the derived-index rows
 * and the dimension rows. Problems are reported through addErrorMessage against each entity.
 * validate first calls loadAllIndexNumberName, which fills the three sets with the stored numbers
 * and names of records outside the current batch and with all analysis scene names. validateEntity
 * then adds each entity's own number, name and derived-index values as it goes, so clashes are
 * caught against stored data and between entities of the same batch. Per entity, validIndex
 * collects FAS index ids, validDeriveIndex extends that set with derived-index sources, and
 * validDimEntry checks the dimension rows against the dimensions common to all of them; some
 * checks also clear fields of the unused single- or multi-aspect mode.
 */
package kd.macc.faf.fas;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.budget.AgentIndexDimNessEnum;
import kd.macc.faf.enums.DeriveIndexFetchTypeEnum;
import kd.macc.faf.enums.DimensionTypeEnum;
import kd.macc.faf.enums.FAFDimensionTypeEnum;
import kd.macc.faf.fas.index.FAFIndexDynamicObject;
import kd.macc.faf.fas.index.model.FAFIndex;

import org.apache.commons.lang3.ArrayUtils;

/**
 * @Description: 智能体-指标保存校验器
 */
public class AgentIndexSaveValidator extends AbstractValidator {

    /**
     * Percent form: a non-negative whole part without leading zeros, up to two decimals, then a
     * percent sign; "12.5%" and "0%" match, while "05%", "1.234%" and "-3%" do not.
     */
    private static String regex = "^(?:[1-9]\\d*|0)(?:\\.\\d{1,2})?%$"; // 百分比正则
    /**
     * Same shape without the percent sign, so "0.15" and "20" match while "0.155" and ".5" do not.
     */
    private static String regexDecimals = "^(?:[1-9]\\d*|0)(?:\\.\\d{1,2})?$"; // 小数正则（最多两位小数）

    private static final String BOS_ORG = "bos_org";
    /**
     * Dimension source numbers accepted for the required period dimension; a dimension of date
     * type is accepted even with another source.
     */
    private static final String[] BD_PERIOD = new String[]{"bd_period", "pa_analysisperiod"};

    /**
     * Filled by loadAllIndexNumberName and then grown entity by entity, so when two entities of
     * one batch clash, the later one gets the error.
     */
    private Set<String> indexNumberSet = new HashSet<>(8); // 缓存已存在的智能体指标编号及衍生指标编号
    private Set<String> indexNameSet = new HashSet<>(8); // 缓存已存在的智能体指标名称及衍生指标名称
    /**
     * Index and derived-index names must also differ from every analysis scene name; this set is
     * only read after loading.
     */
    private Set<String> analysisSceneNameSet = new HashSet<>(8); // 缓存已存在的分析场景名称


    @Override
    public void validate() {
        // Any exception other than KDBizException, for example from a query or a null pointer, is
        // wrapped in a KDBizException whose message embeds the original message, so callers see
        // only one exception type.
        try {
            // 加载所有智能体指标编号，包括指标分录的衍生指标编号；加载所有智能体指标名称，包括指标分录的衍生指标名称
            loadAllIndexNumberName();

            // Entities are checked in array order, and each one's values stay in the shared sets
            // for the entities after it.
            for (ExtendedDataEntity dataEntity : this.dataEntities) {
                validateEntity(dataEntity);
            }

        } catch (Exception e) {
            if (e instanceof KDBizException) {
                throw (KDBizException) e;
            } else {
                String errorMessage = String.format(ResManager.loadKDString("出现未知异常：%s",
                        "AgentIndexSaveValidator_32", "macc-faf-opplugin",
                        new Object[0]), e.getMessage());
                throw new KDBizException(e, new ErrorCode("", errorMessage));
            }
        }
    }

    /**
     * Runs the checks for one entity in order; a duplicate number, duplicate name or bad threshold
     * stops here with a single error, otherwise index, derived-index and dimension checks all run
     * and may add several errors.
     */
    private void validateEntity(ExtendedDataEntity dataEntity) {
        String indexNumber = (String) dataEntity.getValue("number");
        String indexName = ((OrmLocaleValue) dataEntity.getValue("name")).getLocaleValue();
        // When the number clashes it is not added, and the name is neither checked nor registered.
        if (indexNumberSet.contains(indexNumber)) {
            addErrorMessage(dataEntity, ResManager.loadKDString("指标编号重复，请修改。",
                    "AgentIndexSaveValidator_33", "macc-faf-opplugin",
                    new Object[0]));
            return;
        }
        // The number stays registered even if a later check fails, so derived-index numbers of
        // this entity cannot reuse it either.
        indexNumberSet.add(indexNumber);

        // The name is taken in the current locale via getLocaleValue and compared with stored
        // index and derived-index names and with all analysis scene names.
        if (indexNameSet.contains(indexName) || analysisSceneNameSet.contains(indexName)) {
            addErrorMessage(dataEntity, ResManager.loadKDString("指标名称重复，请修改。",
                    "AgentIndexSaveValidator_34", "macc-faf-opplugin",
                    new Object[0]));
            return;
        }
        indexNameSet.add(indexName);

        String thresholdvalue = (String) dataEntity.getValue("thresholdvalue"); // 指标同环比幅度阈值（支持%和小数）
        Pattern pattern = Pattern.compile(regex);
        // If thresholdvalue is null, matcher throws, and validate reports it as the
        // unknown-exception error.
        Matcher matcher = pattern.matcher(thresholdvalue);

        Pattern pattern1 = Pattern.compile(regexDecimals);
        Matcher matcher1 = pattern1.matcher(thresholdvalue);
        // Either form is enough; "10%" fails regexDecimals but passes regex.
        if (!matcher.matches() && !matcher1.matches()) {
            addErrorMessage(dataEntity, ResManager.loadKDString("指标同环比幅度阈值:支持%和小数，小数点后保留两位小数（不支持负数）。",
                    "AgentIndexSaveValidator_8", "macc-faf-opplugin",
                    new Object[0]));
            return;
        }

        // The set returned here is shared by the next two calls: validDeriveIndex adds
        // derived-index source ids to it, and validDimEntry checks dimensions against every id it
        // ends up holding.
        Set<Long> fasIndexIds = this.validIndex(dataEntity);
        this.validDeriveIndex(dataEntity, fasIndexIds);
        this.validDimEntry(dataEntity, fasIndexIds);

    }

    /**
     * @param dataEntity
     * @return Set<Long> 返回FAS指标Id集合
     */
    private Set<Long> validIndex(ExtendedDataEntity dataEntity) {
        // Multi-aspect ("mulaspect" true) takes the indexes from the index entry rows, each with
        // its own analysis scenes; null or false uses the single "fasindex" field. The returned
        // ids start the set that later checks extend, and it is empty when the required index is
        // missing.
        Set<Long> fasIndexIds = new HashSet<>(8); // 缓存已拉取的FAS指标Id

        Boolean mulAspect = (Boolean) dataEntity.getValue("mulaspect");
        if (mulAspect != null && mulAspect) { // 多口径
            DynamicObjectCollection fasIndexEntryCol = (DynamicObjectCollection) dataEntity.getValue("indexentry");
            if (fasIndexEntryCol.isEmpty()) {
                addErrorMessage(dataEntity, ResManager.loadKDString("指标分录不能为空，请修改。",
                        "AgentIndexSaveValidator_11", "macc-faf-opplugin",
                        new Object[0]));
                return fasIndexIds;
            }

            // Reference for the unit comparison; it stays null if the first row has no index, in
            // which case compareFasIndexAttr skips every comparison.
            DynamicObject firstFasIndexDy = null;
            Set<Long> analysisSceneIds = new HashSet<>(8); // 缓存已拉取的分析场景Id
            for (int i = 0; i < fasIndexEntryCol.size(); i++) {
                int rowIndex = i + 1;
                DynamicObject fasIndexEntryDy = (DynamicObject) fasIndexEntryCol.get(i);
                DynamicObject fasIndexDy = fasIndexEntryDy.getDynamicObject("index_fasindex");
                if (fasIndexDy == null) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("指标分录中第%d行：指标列未填写。",
                            "AgentIndexSaveValidator_12", "macc-faf-opplugin",
                            new Object[0]), rowIndex));
                    continue;
                }

                // Only row 0 can set the reference, so with rows A, B and C the units of B and C
                // are each compared with A.
                if (i == 0) { // 第1行
                    firstFasIndexDy = fasIndexDy;
                } else { // 第1行之后的每行，与第1行比较单位类型、单位
                    this.compareFasIndexAttr(dataEntity, firstFasIndexDy, fasIndexDy, rowIndex);
                }

                // 校验指标不能重复
                long fasIndexId = fasIndexDy.getLong("id");
                // A repeated index stops the row before its scenes are checked, so those scene ids
                // are not recorded.
                if (fasIndexIds.contains(fasIndexId)) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("指标分录中第%d行：指标重复，请修改。",
                            "AgentIndexSaveValidator_22", "macc-faf-opplugin",
                            new Object[0]), rowIndex));
                    continue;
                } else {
                    fasIndexIds.add(fasIndexId);
                }

                // Scene ids are collected across all rows of this entry, so a scene may appear in
                // only one row; rows with scenes {1,2} and {2,3} report row 2.
                DynamicObjectCollection analysisSceneCol = (DynamicObjectCollection) fasIndexEntryDy.get("index_analysisscene");
                if (analysisSceneCol == null || analysisSceneCol.isEmpty()) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("指标分录中第%d行：分析场景列未填写。",
                            "AgentIndexSaveValidator_13", "macc-faf-opplugin",
                            new Object[0]), rowIndex));
                    continue;
                }

                // 校验分析场景不能重复
                for (DynamicObject analysisSceneDy : analysisSceneCol) {
                    Long analysisSceneId = analysisSceneDy.getLong("fbasedataid_id");
                    if (analysisSceneIds.contains(analysisSceneId)) {
                        this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("指标分录中第%d行：分析场景重复，请修改。",
                                "AgentIndexSaveValidator_14", "macc-faf-opplugin",
                                new Object[0]), rowIndex));
                        // Only the first duplicate scene of a row is reported; the remaining
                        // scenes of that row are not recorded.
                        break;
                    } else {
                        analysisSceneIds.add(analysisSceneId);
                    }
                }

            }

            // 多口径时清空单口径的指标
            dataEntity.setValue("fasindex", null);
        } else { // 单口径
            DynamicObject fasIndexDy = (DynamicObject) dataEntity.getValue("fasindex");
            if (fasIndexDy == null) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("指标不能为空，请修改。",
                        "AgentIndexSaveValidator_10", "macc-faf-opplugin",
                        new Object[0]));
                return fasIndexIds;
            }

            // Single aspect contributes exactly one id.
            fasIndexIds.add(fasIndexDy.getLong("id"));

            // 单口径时清空指标分录
            dataEntity.setValue("indexentry", null);
        }

        return fasIndexIds;
    }

    /**
     * Checks each derived-index row: unique number and name against the shared sets, a type used
     * once per entity, a fetch type allowed for non-preset rows, and for FAS-index fetch a source
     * that no other index of this entity already uses. Rows with other fetch types skip the source
     * checks, and system-calculated rows lose their sub-entries.
     */
    private void validDeriveIndex(ExtendedDataEntity dataEntity, Set<Long> fasIndexIds) {
        DynamicObjectCollection deriveIndexEntryCol = (DynamicObjectCollection) dataEntity.getValue("entryentity");
        if (deriveIndexEntryCol.isEmpty()) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("衍生指标分录不能为空，请修改。",
                    "AgentIndexSaveValidator_2", "macc-faf-opplugin",
                    new Object[0]));
            return;
        }

        // Read again rather than passed in; a null value counts as single aspect, as in
        // validIndex.
        Boolean mulAspect = (Boolean) dataEntity.getValue("mulaspect");

        // Types are checked only within this entity; an empty type is never recorded, so several
        // rows may leave it blank.
        Set<String> indexTypeSet = new HashSet<>(16); // 缓存衍生指标类型
        for (int i = 0; i < deriveIndexEntryCol.size(); i++) {
            int rowIndex = i + 1;
            DynamicObject indexEntryDy = (DynamicObject) deriveIndexEntryCol.get(i);
            String indexNumber = indexEntryDy.getString("deriveindex");
            // indexNumberSet already holds this entity's own number and the numbers of earlier
            // rows and entities, so a derived number may not equal any of them; on a clash the
            // name is not checked.
            if (indexNumberSet.contains(indexNumber)) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("衍生指标分录中第%d行：衍生指标编号重复，请修改。",
                        "AgentIndexSaveValidator_20", "macc-faf-opplugin",
                        new Object[0]), rowIndex));
                continue;
            }
            indexNumberSet.add(indexNumber);

            String indexName = indexEntryDy.getString("deriveindexname");
            if (indexNameSet.contains(indexName) || analysisSceneNameSet.contains(indexName)) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("衍生指标分录中第%d行：衍生指标名称重复，请修改。",
                        "AgentIndexSaveValidator_18", "macc-faf-opplugin",
                        new Object[0]), rowIndex));
                continue;
            }
            indexNameSet.add(indexName);

            // 校验衍生指标类型不能重复
            String indexType = indexEntryDy.getString("derive_indextype");
            if (StringUtils.isNotEmpty(indexType)) {
                if (indexTypeSet.contains(indexType)) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("衍生指标分录中第%d行：衍生指标类型重复，请修改。",
                            "AgentIndexSaveValidator_19", "macc-faf-opplugin",
                            new Object[0]), rowIndex));
                    continue;
                }
                indexTypeSet.add(indexType);
            }

            // 非系统预置的衍生指标，不能选取数方式为“系统计算”
            if (!indexEntryDy.getBoolean("derive_preset")
                    && DeriveIndexFetchTypeEnum.SYSTEM_CALC.getCode().equals(indexEntryDy.getString("derive_fetchtype"))) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("衍生指标分录中第%d行：非系统预置的衍生指标，不支持取数方式为“系统计算”，请修改。",
                        "AgentIndexSaveValidator_21", "macc-faf-opplugin",
                        new Object[0]), rowIndex));
                continue;
            }

            String fetchType = indexEntryDy.getString("derive_fetchtype");
            if (DeriveIndexFetchTypeEnum.FASINDEX.getCode().equals(fetchType)) { // 选取FAS指标
                // In multi aspect the sources come from the sub-entries, so the row-level source
                // is cleared after they are checked.
                if (mulAspect != null && mulAspect) { // 多口径
                    this.validSubDeriveIndex(dataEntity, fasIndexIds, indexEntryDy, rowIndex);

                    // 删除衍生指标来源
                    indexEntryDy.set("derive_fasindex", null);
                } else { // 单口径
                    // Single aspect needs a source on the derived row itself.
                    DynamicObject fasIndexDy = indexEntryDy.getDynamicObject("derive_fasindex");
                    if (fasIndexDy == null) {
                        this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("衍生指标分录中第%d行：衍生指标来源列未填写。",
                                "AgentIndexSaveValidator_23", "macc-faf-opplugin",
                                new Object[0]), rowIndex));
                        continue;
                    }

                    // 校验指标不能重复
                    long fasIndexId = fasIndexDy.getLong("id");
                    // fasIndexIds already holds the main index id, so a source equal to the main
                    // index, or to an earlier row's source, is reported; the id is registered only
                    // when new.
                    if (fasIndexIds.contains(fasIndexId)) {
                        this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("衍生指标分录中第%d行：衍生指标来源重复，请修改。",
                                "AgentIndexSaveValidator_24", "macc-faf-opplugin",
                                new Object[0]), rowIndex));
                    } else {
                        fasIndexIds.add(fasIndexId);
                    }
                }
            } else if (DeriveIndexFetchTypeEnum.SYSTEM_CALC.getCode().equals(fetchType)) {
                // 清空子分录
                DynamicObjectCollection subDeriveIndexCol = indexEntryDy.getDynamicObjectCollection("deriveindexsubentry");
                // Emptied in place, so system-calculated rows are saved without sub-entries.
                subDeriveIndexCol.clear();
            }
        }
    }

    /**
     * Checks the multi-aspect sub-entries of one derived-index row; errors carry the derived row's
     * number, not the sub-entry position. Source ids go into the shared fasIndexIds, so a source
     * may not repeat the entity's main indexes or any other derived source, while analysis scene
     * ids are tracked per derived row only.
     */
    private void validSubDeriveIndex(ExtendedDataEntity dataEntity, Set<Long> fasIndexIds, DynamicObject indexEntryDy, int rowIndex) {
        // Fresh for each derived row, so the same scene may appear under different derived rows
        // and in the index entry.
        Set<Long> analysisSceneIds = new HashSet<>(8); // 缓存已拉取的分析场景Id

        DynamicObjectCollection subDeriveIndexCol = indexEntryDy.getDynamicObjectCollection("deriveindexsubentry");
        if (subDeriveIndexCol.isEmpty()) {
            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("衍生指标分录中第%d行：衍生指标-多口径子分录不能为空，请修改。",
                    "AgentIndexSaveValidator_31", "macc-faf-opplugin",
                    new Object[0]), rowIndex));
        } else {
            // As in validIndex, an empty source in sub-row 0 leaves this null and turns off the
            // unit comparison for the whole derived row.
            DynamicObject firstFasIndexDy = null;
            for (int j = 0; j < subDeriveIndexCol.size(); j++) {
                DynamicObject subDeriveIndexDy = (DynamicObject) subDeriveIndexCol.get(j);
                DynamicObject fasIndexDy = subDeriveIndexDy.getDynamicObject("subderive_fasindex");
                if (fasIndexDy == null) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("衍生指标分录中第%d行：衍生指标-多口径子分录中衍生指标来源列未填写。",
                            "AgentIndexSaveValidator_25", "macc-faf-opplugin",
                            new Object[0]), rowIndex));
                    continue;
                }

                if (j == 0) { // 第1行
                    firstFasIndexDy = fasIndexDy;
                } else { // 第1行之后的每行，与第1行比较单位类型、单位
                    this.compareSubDeriveIndexAttr(dataEntity, firstFasIndexDy, fasIndexDy, rowIndex);
                }

                // 校验指标不能重复
                long fasIndexId = fasIndexDy.getLong("id");
                if (fasIndexIds.contains(fasIndexId)) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("衍生指标分录中第%d行：衍生指标-多口径子分录中衍生指标来源重复，请修改。",
                            "AgentIndexSaveValidator_26", "macc-faf-opplugin",
                            new Object[0]), rowIndex));
                    continue;
                } else {
                    fasIndexIds.add(fasIndexId);
                }

                DynamicObjectCollection analysisSceneCol = (DynamicObjectCollection) subDeriveIndexDy.get("subderive_analysisscene");
                if (analysisSceneCol == null || analysisSceneCol.isEmpty()) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("衍生指标分录中第%d行：衍生指标-多口径子分录中分析场景列未填写。",
                            "AgentIndexSaveValidator_27", "macc-faf-opplugin",
                            new Object[0]), rowIndex));
                    continue;
                }

                // 校验分析场景不能重复
                for (DynamicObject analysisSceneDy : analysisSceneCol) {
                    Long analysisSceneId = analysisSceneDy.getLong("fbasedataid_id");
                    if (analysisSceneIds.contains(analysisSceneId)) {
                        this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("衍生指标分录中第%d行：衍生指标-多口径子分录中分析场景重复，请修改。",
                                "AgentIndexSaveValidator_28", "macc-faf-opplugin",
                                new Object[0]), rowIndex));
                        break;
                    } else {
                        analysisSceneIds.add(analysisSceneId);
                    }
                }
            }
        }

    }

    /**
     * Requires each dimension row to name a distinct dimension and the entry to hold exactly one
     * organisation row and one period row of the required kinds; only when both exist does it go
     * on to validDimIndexMatch. Rows with other dimnesstype values are only checked for presence
     * and uniqueness here.
     */
    private void validDimEntry(ExtendedDataEntity dataEntity, Set<Long> fasIndexIds) {
        DynamicObjectCollection dimEntryCol = (DynamicObjectCollection) dataEntity.getValue("dimentry");
        // Set on the first organisation row even when its source is wrong, so the
        // missing-organisation error is not added on top of the source error.
        boolean hadOrgDim = false; // 包含1个必要维度“组织”
        boolean hadPeriodDim = false; // 包含1个必要维度“时间/期间”
        Set<Long> dimIdSet = new HashSet<>(8);
        // An empty entry reports the missing organisation and returns before the period check.
        for (int i = 0; i < dimEntryCol.size(); i++) {
            int rowIndex = i + 1;
            DynamicObject dimEntryDy = (DynamicObject) dimEntryCol.get(i);
            DynamicObject dimensionDy = dimEntryDy.getDynamicObject("dimension");
            String dimNessType = dimEntryDy.getString("dimnesstype");

            if (dimensionDy == null) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("维度分录中第%d行：维度列未填写。",
                        "AgentIndexSaveValidator_0", "macc-faf-opplugin",
                        new Object[0]), rowIndex));
                continue;
            }

            // 维度不能重复
            Long dimId = dimensionDy.getLong("id");
            if (dimIdSet.contains(dimId)) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("维度分录中第%d行：维度重复，请修改。",
                        "AgentIndexSaveValidator_9", "macc-faf-opplugin",
                        new Object[0]), rowIndex));
                continue;
            }
            dimIdSet.add(dimId);

            // 必要维度类型
            if (AgentIndexDimNessEnum.ORG.getCode().equals(dimNessType)) { // 组织
                if (!hadOrgDim) {
                    hadOrgDim = true;
                    // The source is read through the dimension's dimensionsource reference; any
                    // number other than bos_org is rejected.
                    if (!BOS_ORG.equals(dimensionDy.getString("dimensionsource.number"))) {
                        this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("维度分录第%d行：指标必要维度“组织”对应的维度所绑定的维度来源必须是业务单元，请重新选择。",
                                "AgentIndexSaveValidator_1", "macc-faf-opplugin",
                                new Object[0]), rowIndex));
                        continue;
                    }
                } else {
                    // A second organisation row is reported even if its source is correct.
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("维度分录第%d行：分录中只能有1个指标必要维度“组织”，请重新选择。",
                            "AgentIndexSaveValidator_3", "macc-faf-opplugin",
                            new Object[0]), rowIndex));
                    continue;
                }
            } else if (AgentIndexDimNessEnum.PERIOD.getCode().equals(dimNessType)) { // 时间/期间
                if (!hadPeriodDim) {
                    hadPeriodDim = true;
                    String dimensionsourceNumber = dimensionDy.getString("dimensionsource.number");
                    String dimensiontype = dimensionDy.getString("dimensiontype");
                    // Both conditions must fail for a rejection: a source of pa_analysisperiod
                    // passes, and so does any date-typed dimension whatever its source.
                    if (!ArrayUtils.contains(BD_PERIOD, dimensionsourceNumber) && DimensionTypeEnum.DATE != DimensionTypeEnum.getCode(dimensiontype)) {
                        this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("维度分录第%d行：指标必要维度“时间/期间”对应维度所绑定的维度来源必须是会计期间/分析期间，请修改。",
                                "AgentIndexSaveValidator_4", "macc-faf-opplugin",
                                new Object[0]), rowIndex));
                        continue;
                    }
                } else {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("维度分录第%d行：分录中只能有1个指标必要维度“时间/期间”，请重新选择。",
                            "AgentIndexSaveValidator_5", "macc-faf-opplugin",
                            new Object[0]), rowIndex));
                    continue;
                }
            }
        }

        // At most one of the two missing-dimension errors is reported, the organisation one first.
        if (!hadOrgDim) { // 不包含1个必要维度“组织”
            this.addErrorMessage(dataEntity, ResManager.loadKDString("维度分录必须要有1个指标必要维度“组织”。",
                    "AgentIndexSaveValidator_6", "macc-faf-opplugin",
                    new Object[0]));
            return;
        }

        if (!hadPeriodDim) { // 不包含1个必要维度“时间/期间”
            this.addErrorMessage(dataEntity, ResManager.loadKDString("维度分录必须要有1个指标必要维度“时间/期间”。",
                    "AgentIndexSaveValidator_7", "macc-faf-opplugin",
                    new Object[0]));
            return;
        }

        validDimIndexMatch(dataEntity, fasIndexIds);
    }

    /**
     * Derives from all collected FAS indexes the dimensions they share and their organisation and
     * period dimensions, then checks every dimension row against them. Nothing is checked when no
     * index id was collected, for example when the required index was missing.
     */
    private void validDimIndexMatch(ExtendedDataEntity dataEntity, Set<Long> fasIndexIds) {
        if (CollectionUtils.isEmpty(fasIndexIds)) {
            return;
        }

        // 存在多个指标时，若指标的必要维度不统一，则置为-1
        Long fasIndexOrgDimId = null;
        Long fasIndexPeriodDimId = null;
        Set<Long> indexCommDimIds = null;

        // Each id is loaded through FAFIndexDynamicObject; collecting into a set leaves the loop
        // order unspecified, which the intersection and equality checks below do not depend on.
        Set<FAFIndex> fasIndexSet = fasIndexIds.stream().map(fasIndexId -> FAFIndexDynamicObject.create(fasIndexId).getRoot())
                .collect(Collectors.toSet());

        // 维度与指标的匹配校验，根据指标的公共维度
        for (FAFIndex fasIndex : fasIndexSet) {
            // Only dimensions whose type reports isDataBaseType count toward the shared set.
            Set<Long> dimIds = fasIndex.getDimensions().stream().filter(dy -> {
                FAFDimensionTypeEnum dimensionType = FAFDimensionTypeEnum.getEnum(dy.getString("dimensiontype"));
                return dimensionType.isDataBaseType();
            }).map(dy -> dy.getLong("id")).collect(Collectors.toSet());

            if (indexCommDimIds == null) {
                indexCommDimIds = dimIds;
            } else {
                // Intersection across indexes: with {1,2,3} and {2,3,4} the common set becomes
                // {2,3}, and only dimensions 2 and 3 may appear in the entry.
                indexCommDimIds.retainAll(dimIds);
            }

            // With organisation dimensions 100 and 100 the result is 100; with 100 and 200 it
            // becomes -1 and stays -1 for the rest of the loop.
            if (fasIndexOrgDimId == null) {
                fasIndexOrgDimId = fasIndex.getDimensionOrg().getLong("id");
            } else if (!fasIndexOrgDimId.equals(fasIndex.getDimensionOrg().getLong("id"))) {
                fasIndexOrgDimId = -1L;
            }

            if (fasIndexPeriodDimId == null) {
                fasIndexPeriodDimId = fasIndex.getDimensionPeriod().getLong("id");
            } else if (!fasIndexPeriodDimId.equals(fasIndex.getDimensionPeriod().getLong("id"))) {
                fasIndexPeriodDimId = -1L;
            }
        }

        // Read again after validDimEntry; rows without a dimension were already reported there and
        // are skipped.
        DynamicObjectCollection dimEntryCol = (DynamicObjectCollection) dataEntity.getValue("dimentry");
        for (int i = 0; i < dimEntryCol.size(); i++) {
            int rowIndex = i + 1;
            DynamicObject dimEntryDy = (DynamicObject) dimEntryCol.get(i);
            DynamicObject dimensionDy = dimEntryDy.getDynamicObject("dimension");
            if (dimensionDy == null) {
                continue;
            }

            Long dimId = dimensionDy.getLong("id");
            // A row can receive both this error and the required-dimension error below.
            if (!indexCommDimIds.contains(dimId)) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("维度分录中第%d行：维度不在指标的可选维度范围内，请修改。",
                        "AgentIndexSaveValidator_15", "macc-faf-opplugin",
                        new Object[0]), rowIndex));
            }

            String dimNessType = dimEntryDy.getString("dimnesstype");
            // An organisation or period row must be the same dimension all indexes use; when the
            // indexes disagree, the stored -1 makes the row fail unless its id is -1.
            if (AgentIndexDimNessEnum.ORG.getCode().equals(dimNessType) && !dimId.equals(fasIndexOrgDimId)) { // 组织
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("维度分录中第%d行：维度与指标的必要维度不一致，请修改。",
                        "AgentIndexSaveValidator_35", "macc-faf-opplugin",
                        new Object[0]), rowIndex));
            } else if (AgentIndexDimNessEnum.PERIOD.getCode().equals(dimNessType) && !dimId.equals(fasIndexPeriodDimId)) { // 时间/期间
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("维度分录中第%d行：维度与指标的必要维度不一致，请修改。",
                        "AgentIndexSaveValidator_35", "macc-faf-opplugin",
                        new Object[0]), rowIndex));
            }
        }
    }

    /**
     * Compares the unit category and then the unit of a row's index with those of the first row; a
     * category mismatch returns early, so at most one of the two errors is added per row. The
     * category is compared as a string and the unit by its unit_id value, both through
     * nullSafeEquals.
     */
    private void compareFasIndexAttr(ExtendedDataEntity dataEntity, DynamicObject left,
                                     DynamicObject right, int rowIndex) {
        if (left == null) {
            return;
        }

        if (!ObjectUtils.nullSafeEquals(left.getString("unitcategory"), right.getString("unitcategory"))) { // 单位类型
            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("指标分录中第%d行：指标的单位类型与第1行指标不一致，请修改。",
                    "AgentIndexSaveValidator_16", "macc-faf-opplugin",
                    new Object[0]), rowIndex));
            return;
        }

        if (!ObjectUtils.nullSafeEquals(left.getLong("unit_id"), right.getLong("unit_id"))) { // 单位
            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("指标分录中第%d行：指标的单位与第1行指标不一致，请修改。",
                    "AgentIndexSaveValidator_17", "macc-faf-opplugin",
                    new Object[0]), rowIndex));
        }
    }

    /**
     * Same comparison as compareFasIndexAttr for multi-aspect derived sources, with messages that
     * point at the derived-index row.
     */
    private void compareSubDeriveIndexAttr(ExtendedDataEntity dataEntity, DynamicObject left,
                                           DynamicObject right, int rowIndex) {
        if (left == null) {
            return;
        }

        if (!ObjectUtils.nullSafeEquals(left.getString("unitcategory"), right.getString("unitcategory"))) {
            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("衍生指标分录中第%d行：衍生指标-多口径子分录中衍生指标来源的单位类型不一致，请修改。",
                    "AgentIndexSaveValidator_29", "macc-faf-opplugin",
                    new Object[0]), rowIndex));
            return;
        }

        if (!ObjectUtils.nullSafeEquals(left.getLong("unit_id"), right.getLong("unit_id"))) {
            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("衍生指标分录中第%d行：衍生指标-多口径子分录中衍生指标来源的单位不一致，请修改。",
                    "AgentIndexSaveValidator_30", "macc-faf-opplugin",
                    new Object[0]), rowIndex));
        }
    }

    /**
     * Fills the cached sets from the database before any entity is checked.
     */
    private void loadAllIndexNumberName() {
        // Batch records that are already stored are excluded below, so re-saving a record does not
        // clash with its own stored number and name; entities whose id is null or 0 are left out
        // of this list.
        List<Long> currentIds = new ArrayList<>(this.dataEntities.length); // 当前保存操作的主数据Id
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            Long id = (Long) dataEntity.getBillPkId();
            if (id != null && id != 0) {
                currentIds.add(id);
            }
        }

        // 查询存在的指标编号、指标名称及分录中的衍生指标编号、衍生指标名称
        QFilter idQFilter = new QFilter("id", "not in", currentIds);
        // The query selects entry fields alongside header fields, and each returned row adds both
        // the header number and name and the derived-index number and name.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryIndexNumberName", "faf_agentindex",
                "number,name,entryentity.deriveindex,entryentity.deriveindexname", idQFilter.toArray(), null)) {
            for (Row row : dataSet) {
                indexNumberSet.add(row.getString("number"));
                indexNumberSet.add(row.getString("entryentity.deriveindex"));
                indexNameSet.add(row.getString("name"));
                indexNameSet.add(row.getString("entryentity.deriveindexname"));
            }
        }

        // 查询存在的分析场景名称
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryAnalysisSceneName", "faf_agent_anascene",
                "name", null, null)) {
            // Scene names are loaded without a filter, so every analysis scene name counts.
            for (Row row : dataSet) {
                analysisSceneNameSet.add(row.getString("name"));
            }
        }

    }

}
