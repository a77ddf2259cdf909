package kd.macc.faf.olap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.macc.faf.enums.OlapFromServiceEnum;

/**
 * OLAP 查询构建器：一次对数据集/立方的取数查询
 * <p>
 * 查询维度分两类：
 * <ul>
 * <li>行键维度：其成员组合构成目标数据的一行，是取数结果的分组字段；</li>
 * <li>转换维度：其成员组合决定度量值写入目标模型的哪个度量列，不参与分组。</li>
 * </ul>
 * 同一维度同时作为两类时按转换维度处理。维度过滤多次添加时取成员交集（只会缩小取数范围）。
 * 查询结果每行先是度量值，再按 {@link #getSelectDims()} 的顺序是各维度成员。
 */
public class OlapSQLBuilder implements Serializable {

    private static final long serialVersionUID = 3216754719382456021L;

    /**
     * 缺省度量
     */
    public static final String DEFAULT_MEASURE = "FMONEY";

    protected final String cubeCatalog;

    protected final OlapFromServiceEnum dataSourceTypeEnum;

    protected final Set<String> rowKeyDims = new LinkedHashSet<>(8);

    protected final Set<String> transDims = new LinkedHashSet<>(4);

    protected final List<String> measures = new ArrayList<>(Collections.singletonList(DEFAULT_MEASURE));

    protected final Map<String, Set<String>> dimFilters = new LinkedHashMap<>(8);

    public OlapSQLBuilder(String cubeCatalog, OlapFromServiceEnum dataSourceTypeEnum) {
        this.cubeCatalog = cubeCatalog;
        this.dataSourceTypeEnum = dataSourceTypeEnum;
    }

    /**
     * 添加行键维度（已是转换维度的忽略）
     */
    public OlapSQLBuilder addRowKeyDims(Collection<String> dims) {
        if (dims != null) {
            for (String dim : dims) {
                if (dim != null && !transDims.contains(dim)) {
                    rowKeyDims.add(dim);
                }
            }
        }
        return this;
    }

    /**
     * 添加转换维度（从行键维度中移出）
     */
    public OlapSQLBuilder addTransDims(Collection<String> dims) {
        if (dims != null) {
            for (String dim : dims) {
                if (dim != null) {
                    rowKeyDims.remove(dim);
                    transDims.add(dim);
                }
            }
        }
        return this;
    }

    /**
     * 设置查询的度量（替换缺省度量）
     */
    public OlapSQLBuilder setMeasures(String... measureNumbers) {
        this.measures.clear();
        if (measureNumbers != null) {
            this.measures.addAll(Arrays.asList(measureNumbers));
        }
        return this;
    }

    /**
     * 添加维度成员过滤；该维度已有过滤时取交集
     */
    public OlapSQLBuilder addDimFilter(String dimNumber, Collection<String> members) {
        Set<String> memberSet = members == null ? new LinkedHashSet<>(0) : new LinkedHashSet<>(members);
        Set<String> existed = dimFilters.get(dimNumber);
        if (existed == null) {
            dimFilters.put(dimNumber, memberSet);
        } else {
            existed.retainAll(memberSet);
        }
        return this;
    }

    public OlapSQLBuilder addDimFilters(Map<String, ? extends Collection<String>> filters) {
        if (filters != null) {
            for (Map.Entry<String, ? extends Collection<String>> en : filters.entrySet()) {
                addDimFilter(en.getKey(), en.getValue());
            }
        }
        return this;
    }

    /**
     * @return 同一查询的副本（维度、度量、过滤各自独立）
     */
    public OlapSQLBuilder copy() {
        OlapSQLBuilder copy = new OlapSQLBuilder(cubeCatalog, dataSourceTypeEnum);
        copy.rowKeyDims.addAll(rowKeyDims);
        copy.transDims.addAll(transDims);
        copy.setMeasures(measures.toArray(new String[0]));
        for (Map.Entry<String, Set<String>> en : dimFilters.entrySet()) {
            copy.dimFilters.put(en.getKey(), new LinkedHashSet<>(en.getValue()));
        }
        return copy;
    }

    /**
     * 查询是否可执行：有数据集/立方、来源服务、查询维度和度量，且每个维度过滤至少有一个成员
     */
    public boolean validate() {
        if (cubeCatalog == null || cubeCatalog.trim().isEmpty() || dataSourceTypeEnum == null) {
            return false;
        }
        if (getSelectDims().isEmpty() || measures.isEmpty()) {
            return false;
        }
        for (Set<String> members : dimFilters.values()) {
            if (members == null || members.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * 生成 OLAP 查询命令
     *
     * @throws KDBizException 查询不可执行时
     */
    public SelectCommandInfo buildSelectCommandInfo() {
        if (!validate()) {
            throw new KDBizException(String.format(ResManager.loadKDString("无效的OLAP 查询信息：%1$s",
                    "KdOlapServerHelper_3", "macc-faf-common"), this));
        }
        SelectCommandInfo queryInfo = new SelectCommandInfo();
        queryInfo.addMeasures(measures.toArray(new String[0]));
        queryInfo.addDims(getSelectDims().toArray(new String[0]));
        for (Map.Entry<String, Set<String>> en : dimFilters.entrySet()) {
            queryInfo.addFilter(en.getKey(), en.getValue().toArray(new String[0]));
        }
        return queryInfo;
    }

    /**
     * @return 查询维度：行键维度在前，转换维度在后
     */
    public List<String> getSelectDims() {
        List<String> dims = new ArrayList<>(rowKeyDims.size() + transDims.size());
        dims.addAll(rowKeyDims);
        dims.addAll(transDims);
        return dims;
    }

    /**
     * @return 取数结果的分组字段（行键维度）
     */
    public String[] getGroupByFields() {
        return rowKeyDims.toArray(new String[0]);
    }

    public List<String> getRowKeyDims() {
        return new ArrayList<>(rowKeyDims);
    }

    public List<String> getTransDims() {
        return new ArrayList<>(transDims);
    }

    public List<String> getMeasures() {
        return Collections.unmodifiableList(measures);
    }

    public Map<String, Set<String>> getDimFilters() {
        return dimFilters;
    }

    public String getCubeCatalog() {
        return cubeCatalog;
    }

    public OlapFromServiceEnum getDataSourceTypeEnum() {
        return dataSourceTypeEnum;
    }

    @Override
    public String toString() {
        return "OlapSQLBuilder{cubeCatalog='" + cubeCatalog + "', dataSourceType=" + dataSourceTypeEnum
                + ", rowKeyDims=" + rowKeyDims + ", transDims=" + transDims + ", measures=" + measures
                + ", dimFilters=" + dimFilters + '}';
    }
}
