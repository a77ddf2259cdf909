/*
 * Tracks the dimensions and measures of one analysis system's model and checks additions against a
 * configurable count limit and a single-source rule. The first non-NEW source seen by pass fixes
 * sourceTypeEnum, and later additions must match it, with ASSTACT and GL treated as one group.
 * State builds up across calls, so items loaded with isAdd false count toward the limit checked by
 * later isAdd true calls. The collected ids feed the QFilter builders, which describe which
 * candidates may still be picked. For BCM or EPM sources, generatorImportInfo narrows candidates
 * to a single import model.
 */
package kd.macc.faf.system;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.param.AppCustomParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.macc.faf.enums.ImportSystemSourceTypeEnum;
import kd.macc.faf.helper.FAFDimensionHelper;
import kd.macc.faf.helper.FAFMeasureHelper;

public class ModelFieldsValidator {
    private static final int MAX_DIMENSION_COUNT = 80;
    private static final int MAX_MEASURE_COUNT = 50;

    private final Object systemPk;
    /**
     * Pks of dimensions that passed pass(); generatorImportInfo uses them to fix the import model
     * and to leave them out of the import scope.
     */
    private final Set<Object> existSourceTypeDimensionPks = new HashSet<>();
    private final Set<Object> existSourceTypeMeasurePks = new HashSet<>();
    /**
     * Every loaded dimension id, whatever its source. Its size is checked against the limit, and
     * the filters exclude these ids.
     */
    private final Set<Long> allDimensionPks = new HashSet<>(10);
    private final Set<Long> allMeasurePks = new HashSet<>(10);
    /**
     * Only setDimensions with isAdd true fills this, in load order; measures are never put here.
     */
    private final Map<Object, DynamicObject> addDynamic = new LinkedHashMap<>();
    /**
     * Stays null until pass() sees the first source other than NEW, then keeps that value.
     */
    private ImportSystemSourceTypeEnum sourceTypeEnum;
    /**
     * Set from the first matching mapping row and never reset, so every later generatorImportInfo
     * call compares rows against it.
     */
    private Long importModelId;
    /**
     * Rebuilt by generatorImportInfo only for BCM or EPM sources; it stays null for other sources.
     */
    private List<Long> scopeImportDimensions;
    private List<Long> scopeImportMeasures;

    /**
     * Stay null until initCount reads a parameter, so the getters retry the lookup on each call
     * until it does.
     */
    private Integer dimensionCount;
    private Integer measureCount;


    public ModelFieldsValidator(Object systemPk) {
        this.systemPk = systemPk;
    }

    /**
     * Falls back to 40 when the dimension_numb parameter is missing or could not be read.
     */
    private int getDimensionCount() {
        if (dimensionCount == null) {
            initCount();
        }
        if (dimensionCount != null) {
            return dimensionCount;
        }
        return 40;
    }

    /**
     * Falls back to 10 when the measure_numb parameter is missing or could not be read.
     */
    private int getMeasureCount() {
        if (measureCount == null) {
            initCount();
        }
        if (measureCount != null) {
            return measureCount;
        }
        return 10;
    }

    public Map<Object, DynamicObject> getAddDynamic() {
        return addDynamic;
    }

    /**
     * Reads both limits from the faf app's custom parameters. Any positive value is taken as it
     * stands, because both branches assign val, and zero or a negative gives the default. For
     * example "120" gives 120 and "0" gives 40. A parse error is logged and leaves the count null.
     */
    private void initCount() {
        try {
            AppInfo appInfo = AppMetadataCache.getAppInfo("faf");
            AppCustomParam appCustomParam = new AppCustomParam(appInfo.getId(), Stream.of(new String[]{"dimension_numb", "measure_numb"}).collect(Collectors.toSet()));

            Map<String, String> map = SystemParamServiceHelper.loadAppCustomParameterFromCache(appCustomParam);
            String valdstr = map.get("dimension_numb");
            int val;
            if (StringUtils.isNotEmpty(valdstr)) {
                val = Integer.parseInt(valdstr.trim());
                if (0 < val && val <= 80) {
                    this.dimensionCount = val;
                } else if (val > 80) {
                    this.dimensionCount = val;
                } else {
                    this.dimensionCount = 40;
                }
            }

            // Read after the dimension value, so a dimension parse error skips this one too.
            valdstr = map.get("measure_numb");
            if (StringUtils.isNotEmpty(valdstr)) {
                val = Integer.parseInt(valdstr.trim());
                if (0 < val && val <= 50) {
                    this.measureCount = val;
                } else if (val > 50) {
                    this.measureCount = val;
                } else {
                    this.measureCount = 10;
                }
            }
        } catch (Exception ex) {
            LogFactory.getLog(ModelFieldsValidator.class).error("faf.exception", ex);
        }
    }

    /**
     * Registers the model's existing rows with isAdd false, so neither the limit nor the source
     * conflict throws here. Each row needs a dimension reference.
     */
    public void setDimensionEntry(DynamicObjectCollection entryEntity) {
        List<Object> list = new ArrayList<>();
        DynamicObject dynamicObject;
        // The pk is added in the loop's update clause, which runs after each it.next() assignment.
        for (Iterator<DynamicObject> it = entryEntity.iterator(); it.hasNext(); list.add(dynamicObject.getDynamicObject("dimension").getPkValue())) {
            dynamicObject = it.next();
        }
        setDimensions(list, false);
    }

    /**
     * Loads pa_dimension records by pk and records each one. When isAdd is true, it checks the
     * count after each insert and rejects sources that conflict with sourceTypeEnum. State set
     * before an exception is not undone. For example, with a limit of 40 and 39 existing, adding
     * two keeps the first and throws on the second.
     */
    public void setDimensions(List<Object> pks, boolean isAdd) {
        DynamicObject[] dimensions = BusinessDataServiceHelper.load(pks.toArray(), EntityMetadataCache.getDataEntityType("pa_dimension"));
        for (DynamicObject dimension : dimensions) {
            if (isAdd) {
                addDynamic.put(dimension.getPkValue(), dimension);
            }
            this.allDimensionPks.add(dimension.getLong("id"));
            // Because allDimensionPks is a set, re-adding an existing id does not raise the size.
            if (isAdd && this.allDimensionPks.size() > getDimensionCount()) {
                throw new KDBizException(String.format(ResManager.loadKDString("分析模型只允许添加%s个维度。", "ModelFieldsValidator_0", "macc-faf-business", new Object[0]), getDimensionCount()));
            }
            ImportSystemSourceTypeEnum systemsource = ImportSystemSourceTypeEnum.getEnumByCode(dimension.getString("systemsource"));
            // pass() may set sourceTypeEnum as a side effect, so the first non-NEW dimension
            // decides the source for all later items.
            if (pass(systemsource)) {
                this.existSourceTypeDimensionPks.add(dimension.getPkValue());
            } else if (isAdd) {
                throw new KDBizException(ResManager.loadKDString("分析模型中存在来源为合并或预算的维度或度量时，只能额外添加来源为新增的维度。",
                        "ModelFieldsValidator_1", "macc-faf-business", new Object[0]));
            }
        }
        // Recomputed after additions so that mappings to more than one import model fail right
        // away.
        if (isAdd) {
            generatorImportInfo();
        }
    }


    /**
     * Same as setDimensionEntry but reads each row's measure reference.
     */
    public void setMeasureEntry(DynamicObjectCollection entryEntity) {
        List<Object> list = new ArrayList<>();
        DynamicObject dynamicObject;
        for (Iterator<DynamicObject> it = entryEntity.iterator(); it.hasNext(); list.add(dynamicObject.getDynamicObject("measure").getPkValue())) {
            dynamicObject = it.next();
        }
        setMeasures(list, false);
    }

    /**
     * Mirrors setDimensions for pa_measure, with the measure limit and measure error text. Loaded
     * measures are not put into addDynamic.
     */
    public void setMeasures(List<Object> pks, boolean isAdd) {
        DynamicObject[] measures = BusinessDataServiceHelper.load(pks.toArray(), EntityMetadataCache.getDataEntityType("pa_measure"));
        DynamicObject[] measureArray;
        int count = (measureArray = measures).length;
        for (int index = 0; index < count; index++) {
            DynamicObject measure = measureArray[index];
            this.allMeasurePks.add(Long.valueOf(measure.getLong("id")));
            if (isAdd && allMeasurePks.size() > getMeasureCount()) {
                throw new KDBizException(String.format(ResManager.loadKDString("分析模型只允许添加%s个度量。", "ModelFieldsValidator_2", "macc-faf-business", new Object[0]), getMeasureCount()));
            }
            ImportSystemSourceTypeEnum systemsource = ImportSystemSourceTypeEnum.getEnumByCode(measure.getString("systemsource"));
            if (pass(systemsource)) {
                this.existSourceTypeMeasurePks.add(measure.getPkValue());
            } else if (isAdd) {
                throw new KDBizException(ResManager.loadKDString("分析模型中存在来源为合并或预算的维度或度量时，只能额外添加来源为新增的度量。",
                        "ModelFieldsValidator_3", "macc-faf-business", new Object[0]));
            }
        }
        if (isAdd) {
            generatorImportInfo();
        }
    }

    /**
     * A null sourceTypeEnum accepts anything and adopts the first non-NEW source. After that, BCM
     * and EPM must match exactly, and ASSTACT and GL accept each other. For example, with GL
     * fixed, ASSTACT passes and BCM fails. NEW and any other code always pass.
     */
    private boolean pass(ImportSystemSourceTypeEnum systemsource) {
        if (this.sourceTypeEnum == null) {
            if (systemsource != ImportSystemSourceTypeEnum.NEW) {
                this.sourceTypeEnum = systemsource;
            }
            return true;
        }
        if (systemsource == ImportSystemSourceTypeEnum.BCM) {
            return (this.sourceTypeEnum == ImportSystemSourceTypeEnum.BCM);
        }
        if (systemsource == ImportSystemSourceTypeEnum.EPM) {
            return (this.sourceTypeEnum == ImportSystemSourceTypeEnum.EPM);
        }
        if (systemsource == ImportSystemSourceTypeEnum.ASSTACT || systemsource == ImportSystemSourceTypeEnum.GL) {
            return (this.sourceTypeEnum == ImportSystemSourceTypeEnum.ASSTACT || this.sourceTypeEnum == ImportSystemSourceTypeEnum.GL);
        }
        return true;
    }


    /**
     * Every list limits candidates to this system and to ids not yet chosen. For BCM or EPM, it
     * allows NEW, or the same source within the import scope. For ASSTACT or GL, it allows those
     * two and NEW. With no source fixed, no source condition is added.
     */
    public List<QFilter> getDimensionQFilters() {
        List<QFilter> list = new ArrayList<>();
        list.add(new QFilter("system", "=", this.systemPk));
        list.add(new QFilter("id", "not in", this.allDimensionPks));
        if (ImportSystemSourceTypeEnum.EPM == this.sourceTypeEnum || ImportSystemSourceTypeEnum.BCM == this.sourceTypeEnum) {
            // Refreshes scopeImportDimensions so the in-clause reflects the current selection.
            generatorImportInfo();
            QFilter qFilter = (new QFilter("systemsource", "=", ImportSystemSourceTypeEnum.NEW.getCode())).or(
                    new QFilter("systemsource", "=", this.sourceTypeEnum.getCode()).and("id", "in", this.scopeImportDimensions));
            list.add(qFilter);
        } else if (ImportSystemSourceTypeEnum.ASSTACT == this.sourceTypeEnum || ImportSystemSourceTypeEnum.GL == this.sourceTypeEnum) {
            list.add(new QFilter("systemsource", "in", new Object[]{
                    ImportSystemSourceTypeEnum.ASSTACT.getCode(),
                    ImportSystemSourceTypeEnum.GL.getCode(),
                    ImportSystemSourceTypeEnum.NEW.getCode()
            }));
        }

        return list;
    }

    /**
     * Like getDimensionQFilters, but any other non-null source gets the ASSTACT/GL/NEW condition.
     */
    public List<QFilter> getMeasureQFilters() {
        List<QFilter> list = new ArrayList<>();
        list.add(new QFilter("system", "=", this.systemPk));
        list.add(new QFilter("id", "not in", allMeasurePks));
        if (ImportSystemSourceTypeEnum.EPM == this.sourceTypeEnum || ImportSystemSourceTypeEnum.BCM == this.sourceTypeEnum) {
            generatorImportInfo();
            QFilter qFilter = (new QFilter("systemsource", "=", ImportSystemSourceTypeEnum.NEW.getCode())).or(
                    new QFilter("systemsource", "=", this.sourceTypeEnum.getCode()).and("id", "in", this.scopeImportMeasures));

            list.add(qFilter);
        } else if (sourceTypeEnum != null) {
            list.add(new QFilter("systemsource", "in", new Object[]{
                    ImportSystemSourceTypeEnum.ASSTACT.getCode(),
                    ImportSystemSourceTypeEnum.GL.getCode(),
                    ImportSystemSourceTypeEnum.NEW.getCode()}));
        }

        return list;
    }

    /**
     * Does nothing unless the source is BCM or EPM. Chosen measures must share one import model
     * and the same set of source dimension numbers, and chosen dimensions must share that model.
     * The scope lists then take the unchosen mapped ids of that model, or every mapped id when no
     * model has been fixed yet.
     */
    public void generatorImportInfo() {
        if (this.sourceTypeEnum == ImportSystemSourceTypeEnum.BCM || this.sourceTypeEnum == ImportSystemSourceTypeEnum.EPM) {
            DynamicObjectCollection importDimensionCollection = FAFDimensionHelper.queryDimensionMappingByAnaSystem(this.systemPk, this.sourceTypeEnum);
            this.scopeImportDimensions = new ArrayList<>(importDimensionCollection.size());
            DynamicObjectCollection importMeasureCollection = FAFMeasureHelper.queryMeasureMappingByAnaSystem(this.systemPk, this.sourceTypeEnum);
            this.scopeImportMeasures = new ArrayList<>(importMeasureCollection.size());

            // One measure can have several mapping rows, so this groups each measure id to the
            // list of its entry dimension numbers.
            Map<Long, List<String>> measureMappingDimemsionNum = importMeasureCollection.stream().collect(Collectors.groupingBy(d -> d.getLong("measure"), Collectors.mapping(dynamicObject -> dynamicObject.getString("entryimdimnumber"), Collectors.toList())));
            List<String> measureFormDimensionNums = null;
            for (DynamicObject meaMapping : importMeasureCollection) {
                if (this.existSourceTypeMeasurePks.contains(meaMapping.getLong("measure"))) {
                    if (importModelId == null) {
                        importModelId = meaMapping.getLong("immodel");
                    } else if (!Objects.equals(importModelId, meaMapping.getLong("immodel"))) {
                        throw new KDBizException(ResManager.loadKDString("已选维度/度量对应多个来源体系，请重新选择。",
                                "ModelFieldsValidator_4", "macc-faf-business", new Object[0]));
                    }
                    // The first chosen measure sets the baseline. For example, [D2,D1] matches
                    // [D1,D2] after sorting, while [D1] alone throws.
                    if (measureFormDimensionNums == null) {
                        measureFormDimensionNums = measureMappingDimemsionNum.get(meaMapping.getLong("measure"));
                    } else if (listNotEquals(measureFormDimensionNums, measureMappingDimemsionNum.get(meaMapping.getLong("measure")))) {
                        if (this.sourceTypeEnum == ImportSystemSourceTypeEnum.BCM) {
                            throw new KDBizException(ResManager.loadKDString("同一合并体系下，所选度量的来源维度必须相同，请重新选择。",
                                    "ModelFieldsValidator_5", "macc-faf-business", new Object[0]));
                        } else if (this.sourceTypeEnum == ImportSystemSourceTypeEnum.EPM) {
                            throw new KDBizException(ResManager.loadKDString("同一预算体系下，所选度量的来源维度必须相同，请重新选择。",
                                    "ModelFieldsValidator_6", "macc-faf-business", new Object[0]));
                        }
                    }
                }
            }

            // Run after the measure pass, so a model fixed by a measure also binds the chosen
            // dimensions.
            for (DynamicObject dimMapping : importDimensionCollection) {
                if (this.existSourceTypeDimensionPks.contains(dimMapping.getLong("dimension"))) {
                    if (importModelId == null) {
                        importModelId = dimMapping.getLong("immodel");
                        continue;
                    }
                    if (!Objects.equals(importModelId, dimMapping.getLong("immodel")))
                        throw new KDBizException(ResManager.loadKDString("已选维度/度量对应多个来源体系，请重新选择。",
                                "ModelFieldsValidator_4", "macc-faf-business", new Object[0]));
                }
            }
            // Already chosen dimensions are left out, so the scope holds only ids that can still
            // be added.
            for (DynamicObject dimMapping : importDimensionCollection) {
                if (!this.existSourceTypeDimensionPks.contains(dimMapping.getLong("dimension")))
                    if (importModelId == null || Objects.equals(importModelId, dimMapping.getLong("immodel"))) {
                        this.scopeImportDimensions.add(dimMapping.getLong("dimension"));
                    }
            }
            for (DynamicObject meaMapping : importMeasureCollection) {
                if (!this.existSourceTypeMeasurePks.contains(meaMapping.getLong("measure")))
                    if (importModelId == null || Objects.equals(importModelId, meaMapping.getLong("immodel"))) {
                        this.scopeImportMeasures.add(meaMapping.getLong("measure"));
                    }
            }
        }
    }

    /**
     * Compares the lists without regard to order by sorting each one, joining it with no separator
     * and comparing the strings.
     */
    private boolean listNotEquals(List<String> list1, List<String> list2) {
        String str1 = list1.stream().sorted().collect(Collectors.joining());
        String str2 = list2.stream().sorted().collect(Collectors.joining());
        return !str1.equals(str2);
    }

    /**
     * Returns the names of import dimensions that appear both in the chosen dimensions' mappings
     * and as entry dimensions of the chosen measures' mappings. It returns an empty list for
     * sources other than BCM and EPM.
     */
    public List<String> validImportDimAndMeasure() {
        if (this.sourceTypeEnum != ImportSystemSourceTypeEnum.BCM && this.sourceTypeEnum != ImportSystemSourceTypeEnum.EPM) {
            return Collections.emptyList();
        }
        DynamicObjectCollection dimC = FAFDimensionHelper.queryDimensionMappingByDimensionIds(new ArrayList<>(this.existSourceTypeDimensionPks), this.sourceTypeEnum);
        DynamicObjectCollection meaC = FAFMeasureHelper.queryMeasureMappingByMeasureIds(new ArrayList<>(this.existSourceTypeMeasurePks), this.sourceTypeEnum);

        Set<Long> longSet = new HashSet<>(16);
        if (dimC != null) {
            longSet.addAll(dimC.stream().map(mapping -> mapping.getLong("imdimension")).collect(Collectors.toSet()));
        }
        if (meaC != null) {
            // Keeps only ids found on both sides. A null measure result clears the set, so the
            // result is empty.
            longSet.retainAll(meaC.stream().map(mapping -> mapping.getLong("entryimdimension")).collect(Collectors.toSet()));
        } else {
            longSet.clear();
        }
        List<String> list = new ArrayList<>(0);
        if (!longSet.isEmpty())
            for (DynamicObject dimensionMapping : dimC) {
                // Each matching mapping row adds its name, so a name can appear more than once.
                if (longSet.contains(dimensionMapping.getLong("imdimension")))
                    list.add(dimensionMapping.getString("imdimname"));
            }
        return list;
    }
}
