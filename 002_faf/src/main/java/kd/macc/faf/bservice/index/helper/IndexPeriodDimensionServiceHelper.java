/*
 * Builds a map from offset period to source period. Given source period ids and a signed offset,
 * it loads the ordered periods of the dimension's base entity, either bd_period or
 * pa_analysisperiod. It then pairs each source with the period that many positions later for a
 * positive offset, or earlier otherwise. The list is fetched ascending for a positive offset and
 * descending otherwise, so one forward walk over it serves both directions.
 */
package kd.macc.faf.bservice.index.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.bservice.system.Dimension;

public class IndexPeriodDimensionServiceHelper {

    /**
     * objPks must be non-empty, since the loaders read the first and last sorted id. Ids are
     * converted through the dimension's data type, and a result with no pairs is rejected.
     */
    public static Map<Long, Long> loadPeriodLinkMap(Dimension dimension, Object[] objPks, int offsetValue) {
        String entityName = dimension.getBaseEntityNumber();
        List<Long> pkIds = new ArrayList<>(objPks.length);
        for (Object objPk : objPks) {
            pkIds.add((Long) dimension.getDataType().convertValue(objPk));
        }
        Map<Long, Long> linkMap;
        if ("bd_period".equals(entityName)) {
            linkMap = loadBDPeriodLink((Long) dimension.getGroupID(), pkIds, offsetValue);
        } else if ("pa_analysisperiod".equals(entityName)) {
            linkMap = loadPAPeriodLink(pkIds, offsetValue);
        } else {
            throw new KDBizException("not support this type dimension: " + entityName);
        }
        if (linkMap.isEmpty()) {
            throw new KDBizException("calc offset is not map any val.");
        }
        return linkMap;
    }

    private static Map<Long, Long> loadBDPeriodLink(Long periodtype, List<Long> pkIds, int offsetValue) {
        // Sorting yields the smallest and largest source ids. The query keeps rows whose
        // isadjustperiod is 0 and whose period type is the dimension's group id. It starts at the
        // smallest source id for a positive offset and ends at the largest for zero or a negative
        // one.
        pkIds.sort(Long::compareTo);
        QFilter filter = new QFilter("isadjustperiod", "=", "0").and(new QFilter("periodtype", "=", periodtype));
        Long minPk = pkIds.get(0);
        Long maxPk = pkIds.get(pkIds.size() - 1);
        String orderby;
        if (offsetValue > 0) {
            orderby = "periodyear asc,periodnumber asc";
            filter.and(new QFilter("id", ">=", minPk));
        } else {
            orderby = "periodyear desc,periodnumber desc";
            filter.and(new QFilter("id", "<=", maxPk));
        }
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("faf.index.calc.period", "bd_period", "id,periodyear,periodnumber", filter.toArray(), orderby)) {
            // Rows keep the query order, which fixes each period's position. Level is 0 for every
            // bd_period row, so they all share one key space.
            List<LinkPeriodDataRow> collect = StreamSupport.stream(Spliterators.spliteratorUnknownSize(dataSet, Spliterator.SORTED), false).map(row -> new LinkPeriodDataRow(0, row.getLong("id"), row.getInteger("periodyear"), row.getInteger("periodnumber"))).collect(Collectors.toList());
            return buildLinkMap(collect, new HashSet<>(pkIds), offsetValue);
        }
    }

    private static Map<Long, Long> loadPAPeriodLink(List<Long> pkIds, int offsetValue) {
        pkIds.sort(Long::compareTo);
        QFilter filter = new QFilter("isadjust", "=", "0");
        Long minPk = pkIds.get(0);
        Long maxPk = pkIds.get(pkIds.size() - 1);
        String orderby;
        if (offsetValue > 0) {
            // Sorting by level first keeps periods of one level contiguous, and the level inside
            // every key stops an offset from pairing periods of different levels.
            orderby = "level asc,year asc,semiannual asc,quarter asc,month asc";
            filter.and(new QFilter("id", ">=", minPk));
        } else {
            orderby = "level desc,year desc,semiannual desc,quarter desc,month desc";
            filter.and(new QFilter("id", "<=", maxPk));
        }
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("faf.index.calc.paperiod", "pa_analysisperiod", "id,level,year,semiannual,quarter,month", filter.toArray(), orderby)) {
            List<LinkPeriodDataRow> collect = StreamSupport.stream(Spliterators.spliteratorUnknownSize(dataSet, Spliterator.SORTED), false).map(row -> new LinkPeriodDataRow(row.getInteger("level"), row.getLong("id"), row.getInteger("year"), convertNumber(row))).collect(Collectors.toList());
            return buildLinkMap(collect, new HashSet<>(pkIds), offsetValue);
        }
    }

    /**
     * Encodes the period within its level: quarter 3 gives 30003 and month 11 gives 40011. A year
     * always gives 10001, and an unknown level gives 0.
     */
    private static int convertNumber(Row row) {
        Integer level = row.getInteger("level");
        if (level.equals(1)) {// 年 10001
            return 10001;
        } else if (level.equals(2)) {//半年度 20001
            return 20000 + row.getInteger("semiannual");
        } else if (level.equals(3)) {//季度 30001
            return 30000 + row.getInteger("quarter");
        } else if (level.equals(4)) {//月度 40001
            return 40000 + row.getInteger("month");
        }
        return 0;
    }

    /**
     * A source at position i registers the key level-(i+|offset|), and when the walk reaches a row
     * whose own key matches, that row maps to the source. With offset 2 over ordered rows A, B, C,
     * D and sources A and B, the result is C->A and D->B. Sources whose target lies past the end
     * are absent.
     */
    private static Map<Long, Long> buildLinkMap(List<LinkPeriodDataRow> collect, HashSet<Object> sourceSet, int offsetValue) {
        Map<Object, Long> mapLink = new LinkedHashMap<>();
        Map<Long, Long> link = new LinkedHashMap<>();
        for (int i = 0; i < collect.size(); i++) {
            LinkPeriodDataRow row = collect.get(i);
            Long currId = row.getId();
            // Registering before the lookup lets an offset of 0 map a source to itself.
            if (sourceSet.contains(currId)) {
                String linkKey = row.getOffsetKey(i, Math.abs(offsetValue));
                mapLink.put(linkKey, currId);
            }
            String currKey = row.getCurrKey(i);
            Long linkId = mapLink.get(currKey);
            if (linkId != null) {
                link.put(currId, linkId);
            }
        }
        return link;
    }
}
