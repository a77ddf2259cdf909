/*
 * Fills in display names on attribution results, grouped by analysis dimension. Each dimension is
 * loaded from the cached pa_dimension entity. Database-type dimensions look up names for their
 * values with one query per dimension through queryDimValueName. Other dimensions reuse the
 * value's own string as its name.
 */
package kd.macc.faf.fas.helper;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.enums.FAFDimensionTypeEnum;
import kd.macc.faf.fas.model.DimensionDetailResult;
import kd.macc.faf.model.anamodel.Dimension;

/**
 * 指标归因分析帮助类
 *
 */
public final class FasIndexAdtributorHelper {

    private FasIndexAdtributorHelper() {

    }

    /**
     * 处理维度值名称
     *
     * @param detailResultList 维度的归因结果列表
     */
    public static void processDimValueName(final List<DimensionDetailResult> detailResultList) {
        // A null or empty list returns at once with nothing changed.
        if (CollectionUtils.isEmpty(detailResultList)) {
            return;
        }
        // 根据维度ID分组
        // 这里使用的是HashMap 无序
        Map<Long, List<DimensionDetailResult>> dimIdResultMap = detailResultList.stream()
                .collect(Collectors.groupingBy(DimensionDetailResult::getDimId));

        // 遍历每个维度，处理维度值名称
        for (Map.Entry<Long, List<DimensionDetailResult>> entry : dimIdResultMap.entrySet()) {
            Long dimId = entry.getKey();
            List<DimensionDetailResult> resultList = entry.getValue();

            // Loaded once per distinct dimension id, not once per result row.
            Dimension dimension = new Dimension(BusinessDataServiceHelper.loadSingleFromCache(dimId, "pa_dimension"));

            // 数据库型的维度需要查询数据库，内置型的不用查数据库，直接使用value作为其name
            if (dimension.getDimensionType().isDataBaseType()) {
                // All of this dimension's values, including any nulls, become one "id in" filter
                // for a single query.
                List<Object> dimValueList = resultList.stream()
                        .map(DimensionDetailResult::getDimValue)
                        .collect(Collectors.toList());

                // Database-type dimensions read the column "name" by default. Only DATABASE and
                // PERIOD take the name property declared on their source entity's metadata, which
                // is why that metadata is cast to BasedataEntityType.
                String nameProperty = "name";
                if (dimension.getDimensionType() == FAFDimensionTypeEnum.DATABASE
                        || dimension.getDimensionType() == FAFDimensionTypeEnum.PERIOD) {
                    BasedataEntityType entityType = (BasedataEntityType) EntityMetadataCache.getDataEntityType(dimension.getSrcEntityNum());
                    nameProperty = entityType.getNameProperty();
                }

                // 查询维度值名称
                Map<Object, Object> dimValueNameMap = FasIndexAdtributorHelper.queryDimValueName(
                        dimension.getSrcEntityNum(),
                        nameProperty,
                        dimValueList);
                // 填充维度值名称
                resultList.forEach(detailResult -> {
                    // Results with a null value, or with an id that the query did not return, keep
                    // whatever name they already had.
                    if (detailResult.getDimValue() != null) {
                        Object nameValue = dimValueNameMap.get(detailResult.getDimValue());
                        if (nameValue != null) {
                            detailResult.setDimValueName(nameValue.toString());
                        }
                    }
                });
            } else {
                // For non-database types the value is its own name; for example a value of 2023 is
                // shown as "2023".
                resultList.forEach(detailResult -> {
                    if (detailResult.getDimValue() != null) {
                        detailResult.setDimValueName(detailResult.getDimValue().toString());
                    }
                });
            }
        }
    }

    /**
     * 查询维度值名称
     *
     * @param srcEntityNum  srcEntityNum
     * @param nameProperty  nameProperty
     * @param dimValueList  dimValueList
     * @return Map<Object, Object>
     */
    public static Map<Object, Object> queryDimValueName(String srcEntityNum, String nameProperty, Collection<Object> dimValueList) {
        // The ids are matched against the entity's "id" field, and only id and the requested name
        // property are selected.
        QFilter idQFilter = new QFilter("id", "in", dimValueList);
        DynamicObjectCollection dimValueCollection = QueryServiceHelper.query(
                srcEntityNum,
                "id," + nameProperty,
                idQFilter.toArray());
        // The map is keyed by each row's returned id and holds that row's name value.
        // Collectors.toMap throws if two rows share an id or if a name value is null.
        return dimValueCollection.stream().collect(Collectors.toMap(item -> item.get("id"), item -> item.get(nameProperty)));
    }
}
