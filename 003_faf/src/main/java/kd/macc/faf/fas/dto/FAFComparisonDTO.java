/*
 * Turns a comma-separated comparison type string into a list of comparison enums and, for a period
 * dimension, builds maps linking periods to the requested periods they compare with. A DTO is made
 * only through quickCreate or create, which parse the type. loadLinkMap reads the dimension's
 * source entity and loads the given periods, plus every non-adjusting period of their years and
 * the year before. It turns those rows into FAFPeriodDTO objects in descending order and hands
 * them to buildLinkMap. That method builds one link map per metadata enum of the comparisons that
 * need linking, a set worked out once and cached on the instance.
 */
package kd.macc.faf.fas.dto;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.fas.enums.FAFComparisonEnum;
import kd.macc.faf.fas.enums.FAFComparisonMetaEnum;

/**
 * 类名：FAFComparisonDTO
 * 功能描述：对比分析所需的系统参数的封装类
 */
public class FAFComparisonDTO {

    /**
     * 只能通过create方法创建
     */
    private FAFComparisonDTO() {
    }

    /**
     * Used as the algo key for the DataSet queries made by this class.
     */
    private static final String ALGO_KEY = FAFComparisonDTO.class.getName();

    /**
     * 在一起对比的对比分析列表
     */
    private List<FAFComparisonEnum> comparisonList;

    /**
     * 需要预处理的元数据列表
     */
    private Set<FAFComparisonMetaEnum> metaSet;

    /**
     * 获取对比类型
     *
     * @param comparisonType
     * @return kd.macc.faf.fas.dto.FAFComparisonDTO
     */
    public static FAFComparisonDTO quickCreate(String comparisonType) {
        // Wraps the type in a one-entry map so it goes through the same parsing and error handling
        // as create(Map).
        return create(Collections.singletonMap("comparisonType", comparisonType));
    }

    /**
     * 解析标准comparison 获取comparisonType
     *
     * @param comparison
     * @return
     */
    public static String parseComparisonType(Map<String, Object> comparison) {
        // A null map or a non-String value under "comparisonType" fails here and is reported as a
        // business error about the "comparison" argument; a missing key just returns null.
        try {
            return (String) comparison.get("comparisonType");
        } catch (Exception ex) {
            throw new KDBizException(ResManager.loadKDString("“comparison”入参错误。", "FAFComparisonDTO_0", "macc-faf-common", new Object[0]));
        }
    }


    /**
     * @param comparison comparison对象
     * @return kd.macc.faf.fas.dto.FAFComparisonDTO
     */
    public static FAFComparisonDTO create(Map<String, Object> comparison) {
        // Business exceptions raised while parsing pass through unchanged. Any other failure, such
        // as a null map or a value that is not a String, becomes one argument error.
        try {
            String comparisonType = (String) comparison.get("comparisonType");
            return create(comparisonType);
        } catch (KDBizException kex) {
            throw kex;
        } catch (Exception ex) {
            throw new KDBizException(ResManager.loadKDString("“comparison”入参错误。", "FAFComparisonDTO_0", "macc-faf-common", new Object[0]));
        }
    }


    private static FAFComparisonDTO create(String comparisonType) {
        // 为空时使用默认对比类型
        if (StringUtils.isEmpty(comparisonType)) {
            comparisonType = FAFComparisonEnum.C_00.getCode();
        }

        FAFComparisonDTO dto = new FAFComparisonDTO();
        // Empty pieces are filtered out before mapping, so "a,,b" yields two codes to look up;
        // order and duplicates are kept.
        String[] split = comparisonType.split(",");
        dto.comparisonList = Stream.of(split).filter(StringUtils::isNotEmpty).map(FAFComparisonEnum::getEnum)
                .collect(Collectors.toList());
        return dto;
    }

    /**
     * 加载关联的对比期间ID集合
     *
     * @return key为对比元数据编码
     */
    public Map<String, Map<Long, Long>> loadLinkMap(DynamicObject dimension, Object[] pkIds) {
        // The dimension is reloaded from the cache by its primary key so that its source entity id
        // decides which period table is used. Any other source throws, naming the dimension.
        DynamicObject paDimension = BusinessDataServiceHelper.loadSingleFromCache(dimension.getPkValue(), "pa_dimension");


        String entityName = paDimension.getString("dimensionsource_id");
        if ("bd_period".equals(entityName)) {
            return getBDPeriodLink(pkIds);
        } else if ("pa_analysisperiod".equals(entityName)) {
            return getPAPeriodLink(pkIds);
        } else {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("不支持的期间维度：%s。", "FAFComparisonDTO_2", "macc-faf-common", new Object[0]), dimension.getString("name")));
        }
    }

    /**
     * 获取需要关联的pa期间
     *
     * @param pkIds 实际的期间id
     * @return 关联的列表
     */
    private Map<String, Map<Long, Long>> getPAPeriodLink(Object[] pkIds) {
        Map<Object, DynamicObject> map
                = BusinessDataServiceHelper.loadFromCache(pkIds, "pa_analysisperiod");

        Collection<DynamicObject> values = map.values();
        // Each selected year is added with the year before it, so periods in 2024 and 2023 pull in
        // years 2024, 2023 and 2022.
        Set<Integer> years = new HashSet<>(1);

        for (DynamicObject value : values) {
            int periodyear = value.getInt("year");
            years.add(periodyear);
            // 同时包含上一年度
            years.add(periodyear - 1);
        }

        // Adjusting periods are excluded. The descending sort puts higher level numbers first and,
        // within a level, later periods first, and buildLinkMap relies on that order.
        QFilter filter = new QFilter("year", "in", years)
                .and(new QFilter("isadjust", "=", "0"));


        try (DataSet dataSet = QueryServiceHelper.queryDataSet(ALGO_KEY, "pa_analysisperiod"
                , "id,level,year,semiannual,quarter,month"
                , filter.toArray(), "level desc,year desc,semiannual desc,quarter desc,month desc")) {


            // The rows are collected into a list inside the try block because the DataSet is
            // closed when the block ends.
            List<FAFPeriodDTO> collect = StreamSupport.stream(
                            Spliterators.spliteratorUnknownSize(dataSet, Spliterator.SORTED), false)
                    .map(row -> new FAFPeriodDTO(row.getInteger("level"), row.getLong("id"), row.getInteger("year"), convertNumber(row))
                    ).collect(Collectors.toList());

            return buildLinkMap(map, collect);
        }
    }

    /**
     * Encodes a period's position with its level in the ten-thousands, keeping levels apart. The
     * whole year is 10001, half 2 is 20002, quarter 3 is 30003 and month 11 is 40011. An unknown
     * level gives 0 and a null level throws.
     */
    private int convertNumber(Row row) {
        Integer level = row.getInteger("level");
        if (level.equals(1)) {
            return 10001;
        } else if (level.equals(2)) {
            return 20000 + row.getInteger("semiannual");
        } else if (level.equals(3)) {
            return 30000 + row.getInteger("quarter");
        } else if (level.equals(4)) {
            return 40000 + row.getInteger("month");
        }
        return 0;
    }


    /**
     * 获取需要关联的bd期间
     *
     * @param pkIds 当前期间 id
     * @return 关联的
     */
    private Map<String, Map<Long, Long>> getBDPeriodLink(Object[] pkIds) {

        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(pkIds, "bd_period");
        Collection<DynamicObject> values = map.values();
        Set<Integer> years = new HashSet<>(1);
        Long periodtype = null;
        for (DynamicObject value : values) {
            int periodyear = value.getInt("periodyear");
            years.add(periodyear);
            // 同时包含上一年度
            years.add(periodyear - 1);
            // All given periods must share one period type because the query below filters on a
            // single type. The first period sets it and any mismatch throws.
            if (periodtype == null) {
                periodtype = value.getLong("periodtype_id");
            } else if (!periodtype.equals(value.getLong("periodtype_id"))) {
                throw new KDBizException(ResManager.loadKDString("入参的“期间类型”不一致。", "FAFComparisonDTO_3", "macc-faf-common", new Object[0]));
            }
        }
        QFilter filter = new QFilter("periodyear", "in", years).and(new QFilter("isadjustperiod", "=", "0"))
                .and(new QFilter("periodtype", "=", periodtype));

        try (DataSet dataSet = QueryServiceHelper.queryDataSet(ALGO_KEY, "bd_period", "id,periodyear,periodnumber"
                , filter.toArray(), "periodyear desc,periodnumber desc")) {
            List<FAFPeriodDTO> collect = StreamSupport.stream(
                            Spliterators.spliteratorUnknownSize(dataSet, Spliterator.SORTED), false)
                    .map(row -> new FAFPeriodDTO(0, row.getLong("id"), row.getInteger("periodyear"), row.getInteger("periodnumber"))
                    ).collect(Collectors.toList());

            return buildLinkMap(map, collect);
        }
    }

    /**
     * 需要关联映射的元数据集合，首次调用时计算
     *
     * @return
     */
    private Set<FAFComparisonMetaEnum> getMetaSet() {
        // Worked out on first use and kept on the instance. Only comparisons whose needLinkMap
        // holds contribute, and comparisons sharing a metadata enum collapse into one entry.
        if (metaSet == null) {
            metaSet = comparisonList.stream().filter(FAFComparisonEnum::needLinkMap)
                    .map(FAFComparisonEnum::getMetaEnum).collect(Collectors.toSet());
        }
        return metaSet;
    }


    private Map<String, Map<Long, Long>> buildLinkMap(Map<Object, DynamicObject> map,
                                                      List<FAFPeriodDTO> collect) {

        Set<FAFComparisonMetaEnum> set = getMetaSet();

        // Results are keyed by metadata enum code, with one inner map per entry in the set; an
        // empty set yields an empty map.
        Map<String, Map<Long, Long>> hashMap = new HashMap<>(set.size());

        for (FAFComparisonMetaEnum metaEnum : set) {
            hashMap.put(metaEnum.getCode(), buildLinkMap(metaEnum, map, collect));
        }

        return hashMap;
    }

    /**
     * Walks the periods in their descending order and registers each requested period under its
     * link key. Any period whose current key matches an already registered key is then linked to
     * that requested period, so the result maps the matched period's id to the requested period's
     * id, in walk order. Only keys met earlier in the walk or on the same row can match, so the
     * query's sort order decides which pairs are found. A later requested period with an equal
     * link key replaces the earlier one.
     */
    private Map<Long, Long> buildLinkMap(FAFComparisonMetaEnum comparisonEnum, Map<Object, DynamicObject> map,
                                         List<FAFPeriodDTO> collect) {

        Map<Object, Long> mapLink = new LinkedHashMap<>();
        Map<Long, Long> link = new LinkedHashMap<>();


        for (int i = 0; i < collect.size(); i++) {
            FAFPeriodDTO row = collect.get(i);
            Long currId = row.getId();
            // Requested periods are recognised by finding the row id among the keys of the map
            // loaded from pkIds.
            DynamicObject dynamicObject = map.get(currId);

            String linkKey = row.getLinkKey(comparisonEnum, i);

            if (dynamicObject != null) {
                mapLink.put(linkKey, currId);
            }

            String currKey = row.getCurrKey(comparisonEnum, i);

            Long linkId = mapLink.get(currKey);
            if (linkId != null) {
                link.put(currId, linkId);
            }
        }
        return link;
    }


    /**
     * 通过comparison字段获取具体的对比列表
     *
     * @return 对比类型编码列表
     */
    public List<String> getComparionTypeList() {
        // Returns the codes in the order they appeared in the comparison string, duplicates
        // included.
        return comparisonList.stream().map(FAFComparisonEnum::getCode).collect(Collectors.toList());
    }

}
