/*
 * Builds the ORM query input for one bill from a configuration row. The constructor picks the
 * entity number and the JSON filter out of parallel name and value arrays. buildQFilter turns that
 * filter into a QFilter through the entity's metadata. buildInput adds it to any filters already
 * given through addCusParams.
 */
package kd.macc.faf.bservice.getv.join;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;

/**
 * 联查表查询者
 */
public class JoinTableQuery{
    private String billEntityNumber;
    private String filterv;
    private List<QFilter> qFilters = new ArrayList();
    /**
     * rowmeta holds the column names and data holds the values at the same positions. A name that
     * is absent leaves its field null, and String.valueOf turns a null value into the text "null".
     */
    public JoinTableQuery(String[] rowmeta, Object[] data){
        for(int i = 0;i<rowmeta.length;i++){
            if("filterbill.id".equals(rowmeta[i])){
                this.billEntityNumber = String.valueOf(data[i]);
            }else if("filterv".equals(rowmeta[i])){
                this.filterv = String.valueOf(data[i]);
            }
        }
    }
    public String getBillEntityNumber(){
        return this.billEntityNumber;
    }
    /**
     * Returns null when no filter text is set, so buildInput then adds nothing of its own.
     */
    private QFilter buildQFilter() {
        if (StringUtils.isNotEmpty(filterv)) {
            FilterCondition filterCondition = SerializationUtils.fromJsonString(filterv, FilterCondition.class);
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(billEntityNumber);
            FilterBuilder filterBuilder = new FilterBuilder(mainEntityType,
                    filterCondition);
            filterBuilder.buildFilter(false);
            return filterBuilder.getQFilter();
        }
        return null;
    }
    /**
     * Every call adds the parsed filter to the shared qFilters list. The list therefore also
     * carries any filters given earlier through addCusParams, and a second call on the same
     * instance adds the filter again.
     */
    public OrmInput buildInput(String selectFields){
        QFilter qFilter = buildQFilter();
        if(qFilter!=null){
            this.qFilters.add(qFilter);
        }
        return new OrmInput("pa.conf.orminput",this.billEntityNumber,selectFields,this.qFilters.toArray(new QFilter[0]));
    }
    public void addCusParams(List<QFilter> qFilters){
        this.qFilters.addAll(qFilters);
    }
}
