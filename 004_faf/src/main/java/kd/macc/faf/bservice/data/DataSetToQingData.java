/*
 * Exposes a cached dataset as paged QingData. The constructor fixes a column-name-to-position
 * index from the QingMeta columns, and getData copies one page of row values.
 */
package kd.macc.faf.bservice.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.CachedDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.entity.qing.Field;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingMeta;

public class DataSetToQingData {
    final private Map<String,Integer> dataindex;
    final private CachedDataSet cacheDataSet;
    public DataSetToQingData(CachedDataSet cacheDataSet, QingMeta qingMeta){
        this.cacheDataSet = cacheDataSet;
        dataindex = new LinkedHashMap<>(qingMeta.getColumns().size());
        int pos =0;
        for(Field field:qingMeta.getColumns()){
            // Keys are lowercased, and a repeated key is skipped without using a position; for
            // example, columns A, a, B give a→0 and b→1.
            if(!dataindex.containsKey(field.getKey().toLowerCase())){
                dataindex.put(field.getKey().toLowerCase(), pos++);
            }
        }
    }

    public QingData getData(int startRow, int limit) {
        QingData qingData = new QingData();
            qingData.setRows(buildRows(startRow, limit));
            qingData.setDataindex(dataindex);
        return qingData;
    }

    private List<Object[]> buildRows(int startRow, int length) {
        // startRow is 1-based, so startRow 1 reads from offset 0. Row arrays are passed through
        // unchanged, so their column order must match the dataindex positions.
        List<Row> list = this.cacheDataSet.getList(startRow - 1, length);
        List<Object[]> objects = new ArrayList<>(list.size());
        for (Row row : list) {
            objects.add(((AbstractRow) row).values());
        }
        return objects;
    }
}
