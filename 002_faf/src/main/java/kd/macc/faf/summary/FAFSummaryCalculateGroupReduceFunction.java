/*
 * Reduces each group of joined rows into running totals by period. Rows are ordered on the order
 * field. Configured periods of the first row's year that come after it and have no row are filled
 * in with zeroed measures. Each calculated measure then accumulates its linked measure across
 * consecutive rows while their reference property stays equal. Only rows whose period key is among
 * the configured periods are emitted. Field indexes are resolved once in the constructor, and a
 * cached block of generated ids serves filler rows across reduce calls on one instance.
 */
package kd.macc.faf.summary;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.db.DB;
import kd.macc.faf.algox.FAFIntegerEntry;

import org.jetbrains.annotations.NotNull;

public class FAFSummaryCalculateGroupReduceFunction extends GroupReduceFunction {


    private static final long serialVersionUID = 1L;
    /**
     * This is the output layout, and calculated and linked measure indexes are looked up in it.
     * Period, order, year, quarter and reference indexes come from joinRowMeta. calc copies input
     * fields to the same positions in the output rows.
     */
    private final RowMeta rowMeta;
    private final int orderIndex;
    private final int groupIndex;
    private final int quarterIndex;
    private final int periodIndex;
    private final int summaryIdIndex;
    private final int measureStartIndex;
    private final int measureEndIndex;
    private final int calculateStartIndex;
    private final List<FAFIntegerEntry> calculateList;
    /**
     * Maps each calculated measure's index to the index of its reference dimension property.
     * Equality of that property between consecutive rows decides whether the total continues.
     */
    private final Map<Integer, Integer> refPropIndexMap;
    private final Map<String, FAFBdPeriodInfo> bdPeriodMap;
    private final Set<Object> periodSet;
    /**
     * count is the number of configured periods and also the size of each id block fetched for
     * filler rows. longs and pos hold the current block and its next unused slot.
     */
    private final int count;
    private long[] longs;
    private int pos = 0;

    public FAFSummaryCalculateGroupReduceFunction(RowMeta rowMeta, RowMeta joinRowMeta,
                                                  FAFSummaryCalculateDTO dto) {
        this.rowMeta = rowMeta;
        this.bdPeriodMap = dto.getBdPeriodMap();
        this.periodSet = bdPeriodMap.values()
                .stream()
                .map(FAFBdPeriodInfo::getPkValue)
                .collect(Collectors.toSet());
        this.orderIndex = joinRowMeta.getFieldIndex(dto.getLink().getOrderField());
        this.groupIndex = joinRowMeta.getFieldIndex(dto.getLink().prefix("periodyear"));
        this.quarterIndex = joinRowMeta.getFieldIndex(dto.getLink().prefix("periodquarter"));
        this.periodIndex = joinRowMeta.getFieldIndex(dto.getLink().getLeftField());
        this.summaryIdIndex = joinRowMeta.getFieldIndex("summaryid");
        // Measures are taken to be the last entries of the dto field list. For example, 10 fields
        // with 3 measures give indexes 7 through 9.
        this.measureStartIndex = dto.getFields().size() - dto.getMeasureFields().size();
        this.measureEndIndex = dto.getFields().size() - 1;
        List<String> calculateMeasures = dto.getCalculateMeasures();
        this.calculateStartIndex = dto.getCalculateStartIndex();
        this.calculateList = new ArrayList<>(calculateMeasures.size());
        this.refPropIndexMap = new LinkedHashMap<>(calculateMeasures.size());

        Map<String, String> linkMeasureMap = dto.getLinkMeasureMap();
        Map<String, String> refDimensionPropMap = dto.getRefDimensionPropMap();
        for (String calculateMName : calculateMeasures) {
            String linkMName = linkMeasureMap.get(calculateMName);

            int linkMeasureIndex = rowMeta.getFieldIndex(linkMName);
            int calculateMeasureIndex = rowMeta.getFieldIndex(calculateMName);
            calculateList.add(new FAFIntegerEntry(calculateMeasureIndex, linkMeasureIndex));

            String fieldName = refDimensionPropMap.get(calculateMName);
            int refDimensionPropIndex = joinRowMeta.getFieldIndex(dto.getLink().prefix(fieldName));
            refPropIndexMap.put(calculateMeasureIndex, refDimensionPropIndex);
        }
        this.count = bdPeriodMap.size();
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        // The group's rows are collected into a list so they can be scanned, sorted and extended
        // with filler rows.
        List<RowX> dataList = StreamSupport.stream(Spliterators.spliteratorUnknownSize(iterable.iterator(),
                Spliterator.SORTED), false).collect(Collectors.toList());

        // Builds keys of the form year_order for the rows present. A configured period counts as
        // present when its map key equals one of these.
        Set<String> dataMap = dataList.stream()
                .map(row -> {
                    Integer group = row.getInteger(this.groupIndex);
                    Integer order = row.getInteger(this.orderIndex);

                    return group + "_" + order;
                })
                .collect(Collectors.toSet());

        SortComparator sortComparator = new SortComparator(orderIndex);
        dataList.sort(sortComparator);
        // reduce expects a non-empty group, since get(0) throws on an empty list. After sorting,
        // this row supplies the year and the starting order.
        RowX firstRow = dataList.get(0);
        Integer periodyear = firstRow.getInteger(groupIndex);

        Set<Map.Entry<String, FAFBdPeriodInfo>> entries = bdPeriodMap.entrySet();
        List<Map.Entry<String, FAFBdPeriodInfo>> collect = entries.stream()
                .filter(entry -> {
                    Integer year = entry.getValue().getPeriodyear();
                    return Objects.equals(periodyear, year);
                })
                .collect(Collectors.toList());

        // fill in the missing periods of the year after the first row
        for (Map.Entry<String, FAFBdPeriodInfo> entry : collect) {
            // For example, a first row at order 3 with rows for 3 and 5 in a 6-period year adds
            // fillers for 4 and 6, but none for 1 or 2.
            if (!dataMap.contains(entry.getKey()) && entry.getValue().getPeriodnumber() > firstRow.getInteger(orderIndex)) {
                RowX fillRow = builFillRow(firstRow, entry);
                dataList.add(fillRow);
            }
        }

        // Sorting again places the appended fillers among the real rows, so accumulation runs in
        // order.
        dataList.sort(sortComparator);
        calc(collector, dataList);
    }

    @NotNull
    private RowX builFillRow(RowX firstRow, Map.Entry<String, FAFBdPeriodInfo> entry) {
        // The filler starts as a copy of the first row so its dimension fields are kept. It then
        // gets a fresh id in field 0, the entry's period key, year, quarter and number, and zero
        // in every measure. It also gets 1 in the last field and in summaryid.
        RowX copy = firstRow.copy();
        copy.set(0, getId());
        FAFBdPeriodInfo periodInfo = entry.getValue();
        copy.set(this.periodIndex, periodInfo.getPkValue());
        for (int pos = this.measureStartIndex; pos <= this.measureEndIndex; pos++) {
            copy.set(pos, BigDecimal.ZERO);
        }
        copy.set(this.rowMeta.getFieldCount() - 1, 1L);
        copy.set(this.groupIndex, periodInfo.getPeriodyear());
        copy.set(this.quarterIndex, periodInfo.getPeriodquarter());
        copy.set(this.orderIndex, periodInfo.getPeriodnumber());
        copy.set(this.summaryIdIndex, 1L);
        return copy;
    }

    private Object getId() {
        // Ids are fetched from the database in blocks of count and handed out one at a time. A new
        // block is requested when none is cached or the current one is used up.
        if (longs == null || pos >= count) {
            longs = DB.genGlobalLongIds(count);
            pos = 0;
        }
        return longs[pos++];
    }

    private void calc(Collector collector, List<RowX> sortList) {
        // preRow holds the previous output row, so each new total adds to the already accumulated
        // value. preRefProps keeps each measure's last reference property, indexed by its position
        // in calculateList.
        RowX preRow = null;
        Object[] preRefProps = new Object[calculateList.size()];
        for (RowX posRow : sortList) {
            RowX newRowX = new RowX(this.rowMeta.getFieldCount());
            // Fields before calculateStartIndex are copied unchanged.
            for (int pos = 0; pos < this.calculateStartIndex; pos++) {
                newRowX.set(pos, posRow.get(pos));
            }

            for (int pos = 0; pos < this.calculateList.size(); pos++) {
                FAFIntegerEntry entry = this.calculateList.get(pos);
                if (entry != null) {
                    Object refProp = posRow.get(this.refPropIndexMap.get(entry.getKey()));
                    // A total continues only when there is a previous row and the reference
                    // property is non-null and equal to the previous one. Otherwise it restarts
                    // from the raw linked value. For example, linked values 5, 7 and 4 under one
                    // property give 5, 12 and 16. A different property on the third row gives 4
                    // there.
                    if (refProp != null && preRow != null && refProp.equals(preRefProps[pos])) {
                        BigDecimal preCalValue = preRow.getBigDecimal(entry.getKey());
                        BigDecimal linkValue = posRow.getBigDecimal(entry.getValue());
                        // Null values count as zero only while a total continues; on a restart, a
                        // null linked value is copied as it is.
                        if (preCalValue == null) {
                            preCalValue = BigDecimal.ZERO;
                        }
                        if (linkValue == null) {
                            linkValue = BigDecimal.ZERO;
                        }
                        newRowX.set(entry.getKey(), preCalValue.add(linkValue));
                    } else {
                        newRowX.set(entry.getKey(), posRow.get(entry.getValue()));
                    }
                    preRefProps[pos] = refProp;
                }
            }

            // Fields after the calculated block are copied unchanged. Calculated measures are
            // therefore expected to occupy the calculateList.size() positions right after
            // calculateStartIndex.
            int startIndex = this.calculateStartIndex + this.calculateList.size();
            for (int pos = startIndex; pos < this.rowMeta.getFieldCount(); pos++) {
                newRowX.set(pos, posRow.get(pos));
            }
            // Every row becomes preRow, including rows that are not emitted, so totals carry
            // through them. Only rows whose period key is a configured period are collected.
            preRow = newRowX;
            Object object = newRowX.get(this.periodIndex);
            if (this.periodSet.contains(object)) {
                collector.collect(newRowX);
            }
        }
    }

    /**
     * Output rows follow rowMeta, the layout given to the constructor.
     */
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
