/*
 * Counts query records per primary dimension member, optionally split by a secondary member, so a
 * caller can see which member combinations are small enough to process and which need finer
 * queries. Each dimension entry pairs a dimension number with the column index of its member in a
 * row array. A caller feeds rows through updateDimMemberCnt and the counters, runs
 * refreshStatistics to fix the combination count, then calls getSortedDimMemberStatistics to split
 * combinations by a size limit. Getters return the live internal array and map.
 */
package kd.macc.faf.engine.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.macc.faf.model.impl.IDataMapEntry;

public class FAFOlapDataStatisticsInfo implements Serializable {

    private static final long serialVersionUID = 6853016437933117646L;

    /**
     * 总条数
     */
    protected static final int TotalRecCnt = 0;

    /**
     * 查询维组合总值
     */
    protected static final int TotalDimComboCnt = 1;

    /**
     * 过滤条数
     */
    protected static final int SkipDimComboCnt = 2;

    /**
     * 主维度索引
     */
    protected static final int PrimaryDim = 0;

    /**
     * 二级维度索引
     */
    protected static final int SecondaryDim = 1;

    /**
     * 处理组
     */
    public static final int ProcessMemGroup = 0;

    /**
     *  继续细化查询组
     */
    public static final int NeedSplitMemGroup = 1;

    /**
     * 计数: 总记录行数, 维组合总值, 过滤条数
     */
    protected long[] totalCnt;

    /**
     * 查询维信息
     */
    protected IDataMapEntry<String, Integer>[] dimInfo;

    /**
     * 查询维度成员组合统计
     */
    protected Map<Object, Map<Object, Integer>> dimMemberComboStatistics;

    /**
     * 是否启用二级维度
     */
    protected boolean hasSecondaryDim;

    /**
     * The secondary slot of dimInfo stays null until the two-argument constructor fills it, and
     * all three counters start at zero.
     */
    public FAFOlapDataStatisticsInfo(IDataMapEntry<String, Integer> primayDim) {
        if (primayDim == null) {
            throw new KDBizException(ResManager.loadKDString("未指定任何查询维度",
                    "FAFOlapDataStatisticsInfo_0", "macc-faf-common", new Object[0]));
        }
        this.dimInfo = new IDataMapEntry[2];
        this.dimInfo[0] = primayDim;
        this.hasSecondaryDim = false;
        this.dimMemberComboStatistics = new HashMap<>(16);
        this.totalCnt = new long[3];
        this.totalCnt[TotalRecCnt] = 0;
        this.totalCnt[TotalDimComboCnt] = 0;
        this.totalCnt[SkipDimComboCnt] = 0;
    }

    /**
     * Runs the one-argument constructor first, so a null primary fails before the secondary is
     * checked.
     */
    public FAFOlapDataStatisticsInfo(IDataMapEntry<String, Integer> primayDim, IDataMapEntry<String, Integer> secondaryDim) {
        this(primayDim);
        if (secondaryDim == null) {
            throw new KDBizException(ResManager.loadKDString("未指定任何辅助查询维度。",
                    "FAFOlapDataStatisticsInfo_1", "macc-faf-common", new Object[0]));
        }
        this.dimInfo[1] = secondaryDim;
        this.hasSecondaryDim = true;
    }

    /**
     * With a secondary dimension, rows (A,x),(A,x),(A,y) give {A:{x:2,y:1}}; without one, row A
     * counts under A inside A, so each inner map holds exactly one entry.
     */
    public void updateDimMemberCnt(Object[] rowData) {
        // 按一级维度成员分组, 再按二级维度成员(无二级维度时用一级维度成员)计数
        Map<Object, Integer> dimMemBufMap = this.dimMemberComboStatistics
                .computeIfAbsent(
                        rowData[this.dimInfo[PrimaryDim].getValue()],
                        (v) -> new HashMap<>(128));
        dimMemBufMap
                .compute(
                        rowData[this.dimInfo[this.hasSecondaryDim
                                ? SecondaryDim
                                : PrimaryDim].getValue()],
                        (k, v) -> (v == null ? 0 : v) + 1);
    }

    /**
     * Counters only grow; the caller decides which rows count as total or skipped.
     */
    public void updateTotalCnt() {
        this.totalCnt[TotalRecCnt]++;
    }

    public void updateSkipCnt() {
        this.totalCnt[SkipDimComboCnt]++;
    }

    /**
     * Without a secondary dimension each primary key is one combination, so the outer size
     * suffices; {A:{x,y},B:{z}} gives 3 with one. The stored value is stale until this runs again.
     */
    public void refreshStatistics() {
        int dimCombCnt = 0;
        if (this.hasSecondaryDim) {
            for (Map<Object, Integer> memMap : this.dimMemberComboStatistics.values()) {
                if (memMap == null) {
                    continue;
                }
                dimCombCnt += memMap.size();
            }
        } else {
            dimCombCnt = this.dimMemberComboStatistics.size();
        }
        this.totalCnt[TotalDimComboCnt] = dimCombCnt;
    }

    /**
     * Always two slots; the second is null when no secondary dimension was given.
     */
    public String[] getDimNumbers() {
        String[] dimNumbers = new String[this.dimInfo.length];
        for (int i = 0; i < dimNumbers.length; i++) {
            if (this.dimInfo[i] != null) {
                dimNumbers[i] = this.dimInfo[i].getKey();
            }
        }
        return dimNumbers;
    }

    // 使用成员值组合统计, 返回数组 [处理组, 继续细化查询组], 每组为 Map (key: 一级维度成员值,
    // value: 按记录条数降序排列的 <二级维度成员值, 记录条数> 列表)
    public Map<Object, List<Map.Entry<Object, Integer>>>[] getSortedDimMemberStatistics(int splitGroupSize) {

        Map<Object, List<Map.Entry<Object, Integer>>> sortBufMap =
                new LinkedHashMap<>(this.dimMemberComboStatistics.size());

        @SuppressWarnings("unchecked")
        Map<Object, List<Map.Entry<Object, Integer>>>[] resultMaps =
                new Map[2];
        if (this.hasSecondaryDim) {
            // Each primary member's combinations are sorted by descending count, while the order
            // of primary members follows HashMap iteration.
            for (Map.Entry<Object, Map<Object, Integer>> en : this.dimMemberComboStatistics.entrySet()) {
                List<Map.Entry<Object, Integer>> sortBufList =
                        sortBufMap.computeIfAbsent(en.getKey(), (v) -> new ArrayList<>(en.getValue().entrySet()));
                Collections.sort(sortBufList, (src, target) -> target.getValue() - src.getValue());
            }
        } else {
            // Takes each inner map's single entry, whose key is the primary member itself, sorts
            // them all by descending count and rebuilds the map so primary members appear in that
            // order, each with a one-element list.
            List<Map.Entry<Object, Integer>> sortBufList = new ArrayList<>(this.dimMemberComboStatistics.size());
            for (Map.Entry<Object, Map<Object, Integer>> en : this.dimMemberComboStatistics.entrySet()) {
                sortBufList.add(en.getValue().entrySet().iterator().next());
            }
            Collections.sort(sortBufList, (src, target) -> target.getValue() - src.getValue());
            sortBufMap.clear();
            sortBufList.forEach(v -> sortBufMap.put(v.getKey(), Collections.singletonList(v)));
        }

        // A negative size puts everything in the process group; the split group is an immutable
        // empty map.
        if (splitGroupSize < 0) {
            resultMaps[ProcessMemGroup] = sortBufMap;
            resultMaps[NeedSplitMemGroup] = Collections.emptyMap();
        } else {
            resultMaps[ProcessMemGroup] = new LinkedHashMap<>(sortBufMap.size());
            resultMaps[NeedSplitMemGroup] = new LinkedHashMap<>(sortBufMap.size());
            List<Map.Entry<Object, Integer>> sortBufList;
            for (Map.Entry<Object, List<Map.Entry<Object, Integer>>> en : sortBufMap.entrySet()) {
                if ((sortBufList = en.getValue()) == null || sortBufList.isEmpty()) {
                    continue;
                }
                List<Map.Entry<Object, Integer>> processBufList = new LinkedList<>();
                List<Map.Entry<Object, Integer>> splitBufList = new LinkedList<>();
                for (Map.Entry<Object, Integer> memEn : en.getValue()) {
                    // With splitGroupSize 100, {A:[x:150,y:40]} gives process {A:[y:40]} and split
                    // {A:[x:150]}; a count of exactly 100 is processed, and one primary member can
                    // land in both groups.
                    if (memEn.getValue() > splitGroupSize) { // 需要拆分的组合
                        splitBufList.add(memEn);
                        continue;
                    }
                    processBufList.add(memEn);
                }
                if (!processBufList.isEmpty()) {
                    resultMaps[ProcessMemGroup].put(en.getKey(), processBufList);
                }
                if (!splitBufList.isEmpty()) {
                    resultMaps[NeedSplitMemGroup].put(en.getKey(), splitBufList);
                }
            }
        }
        return resultMaps;
    }

    @Override
    public String toString() {
        return "FSAOlapDataStatisticsInfo{" +
                "totalCnt=" + Arrays.toString(this.totalCnt) +
                ", dimInfo=" + Arrays.toString(this.dimInfo) +
                ", dimMemberComboStatistics=" + this.dimMemberComboStatistics +
                ", hasSecondaryDim=" + this.hasSecondaryDim +
                '}';
    }

    public long getTotalRecCnt() {
        return this.totalCnt[TotalRecCnt];
    }

    /**
     * Returns the count kept by updateSkipCnt.
     */
    public long getSkipRecCnt() {
        return this.totalCnt[SkipDimComboCnt];
    }

    /**
     * Holds the figure from the last refreshStatistics call, zero before the first.
     */
    public long getTotalDimComboCnt() {
        if (this.totalCnt.length > TotalDimComboCnt) {
            return this.totalCnt[TotalDimComboCnt];
        }
        return 0L;
    }

    public IDataMapEntry<String, Integer>[] getDimInfo() {
        return this.dimInfo;
    }

    public Map<Object, Map<Object, Integer>> getDimMemberComboStatistics() {
        return this.dimMemberComboStatistics;
    }

    public boolean isHasSecondaryDim() {
        return this.hasSecondaryDim;
    }
}
