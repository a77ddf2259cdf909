package kd.macc.faf.datasync.olap.Input;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.CustomizedInput;
import kd.bos.algo.RowMeta;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.macc.faf.enums.OlapFromServiceEnum;
import kd.macc.faf.olap.KdOlapServerHelper;
import kd.macc.faf.olap.OlapSQLBuilder;

/**
 * 多维数据源（BCM/EPM 立方）输入：按查询维度和成员过滤查询立方，每行为 [度量值, 查询维度成员...]
 */
public class CubeInput implements CustomizedInput {

    private static final long serialVersionUID = 1L;

    private final RowMeta rowMeta;
    private final String cubeCatalog;
    private final OlapFromServiceEnum dataSourceTypeEnum;
    private final List<String> selectDims;
    private final Map<String, Set<String>> dimFilters;

    public CubeInput(RowMeta rowMeta, String cubeCatalog, OlapFromServiceEnum dataSourceTypeEnum, List<String> selectDims,
            Map<String, Set<String>> dimFilters) {
        this.rowMeta = rowMeta;
        this.cubeCatalog = cubeCatalog;
        this.dataSourceTypeEnum = dataSourceTypeEnum;
        this.selectDims = selectDims;
        this.dimFilters = dimFilters;
    }

    @Override
    public Iterator<Object[]> createIterator() {
        OlapSQLBuilder sqlBuilder = new OlapSQLBuilder(cubeCatalog, dataSourceTypeEnum)
                .addRowKeyDims(selectDims)
                .addDimFilters(dimFilters);
        SelectCommandInfo queryInfo = sqlBuilder.buildSelectCommandInfo();
        int width = queryInfo.getMeasures().size() + queryInfo.getDims().size();
        List<Object[]> rows = KdOlapServerHelper.consumOlapServerConnection(cubeCatalog,
                connection -> KdOlapServerHelper.queryOlapDataToReader(connection, queryInfo, (info, reader) -> {
                    List<Object[]> list = new ArrayList<>();
                    while (reader.next()) {
                        Object[] row = new Object[width];
                        reader.getValues(row);
                        list.add(row);
                    }
                    return list;
                }), dataSourceTypeEnum);
        return rows == null ? new ArrayList<Object[]>(0).iterator() : rows.iterator();
    }

    @Override
    public void close() {
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }
}
