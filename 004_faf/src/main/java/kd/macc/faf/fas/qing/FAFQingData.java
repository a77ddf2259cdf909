/*
 * Serves one page of a cached calculation result as Qing rows. The constructor checks the result
 * map for a cache id and builds a lowercase column-key-to-position index from the Qing metadata.
 * getQingData pairs that index with the rows that buildRows pages out of the cached data set. When
 * the index stored in the result map has variables, rows pass through one filter per variable
 * before paging; otherwise the page is read straight from the cache. A failed cache read clears
 * the calculation cache and raises a business error asking the user to retry.
 */
package kd.macc.faf.fas.qing;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoException;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.Field;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingMeta;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.faf.fas.enums.FAFSystemVariableEnum;
import kd.macc.faf.fas.index.func.algo.FAFResultFilterFunction;
import kd.macc.faf.fas.index.model.FAFIndex;
import kd.macc.faf.fas.index.model.FAFVariable;
import kd.macc.faf.fas.service.helper.FAFCalcCacheServiceHelper;

public class FAFQingData {

	private static final Log logger = LogFactory.getLog(FAFQingData.class);
	
	/**
	 * One-based first row of the page; buildRows subtracts one to get the zero-based offset that
	 * Algo paging expects.
	 */
	private final int startRow;
	private final int length;
	/**
	 * Column key, lowercased, mapped to its position; built once in the constructor and handed
	 * unchanged to every QingData produced.
	 */
	private final Map<String, Integer> dataindex;
	private final Map<String, Object> result;

    public FAFQingData(Map<String, Object> result,QingMeta qingMeta, int startRow,int length) {
        if(result != null && result.get("cacheId")!= null) {
            this.result = result;
            this.startRow = startRow;
            this.length = length;
            dataindex = new LinkedHashMap<>(qingMeta.getColumns().size());
            int columnSeqNo = 0;
            for (Field field : qingMeta.getColumns()) {
                // Keys are compared in lowercase, and a repeated key is skipped without using up a
                // position, so columns A, a, B map to a=0 and b=1.
                if (!dataindex.containsKey(field.getKey().toLowerCase())) {
                    dataindex.put(field.getKey().toLowerCase(), columnSeqNo ++);
                }
            }
        }else {
        	throw new KDBizException(ResManager.loadKDString("数据集加载错误。", "FAFQingData_0", "macc-faf-formplugin", new Object[0]));
        }
    }

    private  List<Object[]> buildRows() {
    	try {
    		CachedDataSet cacheDataSet = Algo.getCacheDataSet((String) result.get("cacheId"));
            // The result map must hold the FAFIndex under fasindex; whether its variable list is
            // empty decides which branch runs.
            FAFIndex fasindex = (FAFIndex) result.get("fasindex");
    		//处理变量，不同的变量生产不同的数据子集
            List<FAFVariable> variables = fasindex.getVariableList();
            if(variables.size()>0) {
            	logger.info("buildRows : vd1 {}", LocalDateTime.now());
            	DataSet dataSet = cacheDataSet.toDataSet(Algo.create("pa_fas_qingdata"), false);
        		for (FAFVariable variable : variables) {
                    // Each variable adds a FAFResultFilterFunction on the column named _id_ plus
                    // its field name, with the values resolved from its variable code; the filters
                    // are chained on one data set, so every variable applies.
                    dataSet = dataSet.filter(new FAFResultFilterFunction("_id_"+variable.getFieldName(), FAFSystemVariableEnum.getValues(variable.getVariableCode())));
        		}
        		// Paging runs after the filters, so offsets count filtered rows only; startRow 1
        		// with length 50 gives offset 0 and at most 50 rows.
        		dataSet = dataSet.limit(startRow - 1, length);
        		logger.info("buildRows : vd2 {}", LocalDateTime.now());
        		List<Object[]> objects =  new ArrayList<>();
                for (Row row : dataSet) {
                    objects.add(((AbstractRow)row).values());
                }
                logger.info("buildRows : vd3 {}", LocalDateTime.now());
                return objects;
            }else {
            	logger.info("buildRows : d1 {}", LocalDateTime.now());
		        List<Row> list = cacheDataSet.getList(startRow - 1, length);
		        logger.info("buildRows : d2 {}", LocalDateTime.now());
		        List<Object[]> objects =  new ArrayList<>(list.size());
		        for (Row row : list) {
		            objects.add(((AbstractRow)row).values());
		        }
		        logger.info("buildRows : d3 {}", LocalDateTime.now());
		        return objects;
            }
	    } catch (AlgoException ex) {
	    	//清除缓存
	    	FAFCalcCacheServiceHelper.clearCache((String) result.getOrDefault("cacheKey", ""));
	    	// The calculation cache under cacheKey is cleared first, then the Algo failure is
	    	// replaced by a localized business error asking the user to retry.
	    	throw new KDBizException(ResManager.loadKDString("计算结果集失效，请重试。", "FAFQingData_1", "macc-faf-formplugin", new Object[0]));
	    }


    }

    public QingData getQingData() {
        QingData qingData = new QingData();
        // Rows are rebuilt from the cache on every call, while the column index comes from the
        // constructor.
        qingData.setRows(buildRows());
        qingData.setDataindex(dataindex);
        return qingData;
    }
}
