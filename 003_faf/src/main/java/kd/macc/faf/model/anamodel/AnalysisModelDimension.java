/*
 * Builds the dimension view of an analysis model from its dimension_entry rows, keyed by dimension
 * number in entry order. While reading the rows it picks out the dimensions marked as org, period
 * and account, and requires the first two. It then asks AnalysisModelHashUtil which dimension
 * numbers need hashing. Everything is computed once in the constructor and only read afterwards.
 */
package kd.macc.faf.model.anamodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.util.Assert;
import kd.macc.faf.enums.DimensionNecessityEnum;
import kd.macc.faf.util.AnalysisModelHashUtil;

public class AnalysisModelDimension extends BaseAnalysisModel {

    private static final long serialVersionUID = 4725403714596556533L;

    /**
     * key：维度编码
     */
    private LinkedHashMap<String, Dimension> dimensionMap;
    /**
     * If several rows carry the same necessity, the last one wins. accountDim may stay null
     * because only org and period are asserted.
     */
    private Dimension orgDim;
    private Dimension periodDim;
    private Dimension accountDim;
    /**
     *需要哈希的维度
     */
    private List<String> hashDimensionNumberList;

    public AnalysisModelDimension(DynamicObject analysisModel) {
        super(analysisModel);
        // Must run after super so that analysisModelDy is already set.
        this.init();
    }

    public AnalysisModelDimension(Long modelId) {
        super(modelId);
        this.init();
    }

    private void init(){
        this.initModelDimension();
    }

    private void initModelDimension() {
        dimensionMap = new LinkedHashMap<>(16);
        DynamicObjectCollection dimensionEntry = analysisModelDy.getDynamicObjectCollection("dimension_entry");
        for (DynamicObject entry : dimensionEntry) {
            DimensionNecessityEnum necessity = DimensionNecessityEnum.getEnum(entry.getString("necessity_dim"));
            Dimension dimension = new Dimension(entry.getDynamicObject("dimension"), necessity);
            dimension.setFieldNumbers(entry.getString("field_number_tag"));
            dimension.setFieldNames(entry.getString("field_name"));
            // A repeated dimension number replaces the earlier Dimension but keeps the first
            // insertion position in the LinkedHashMap.
            dimensionMap.put(dimension.getNumber(), dimension);
            if(DimensionNecessityEnum.ORG == necessity){
                orgDim = dimension;
            }else if(DimensionNecessityEnum.PERIOD == necessity){
                periodDim = dimension;
            }else if(DimensionNecessityEnum.ACCOUNT == necessity){
                accountDim = dimension;
            }
        }
        // Assert.notNull makes construction fail when the model has no org or period dimension.
        Assert.notNull(orgDim, "org dimension must not be null");
        Assert.notNull(periodDim, "period dimension must not be null");
        hashDimensionNumberList = AnalysisModelHashUtil.queryModelHashDimension(analysisModelDy);
    }

    public LinkedHashMap<String, Dimension> getDimensionMap() {
        return dimensionMap;
    }

    /**
     * Returns a new list on each call, unlike getDimensionMap, which exposes the live map.
     */
    public List<String> getDimensionNumberList() {
        return new ArrayList<>(dimensionMap.keySet());
    }

    public Dimension getOrgDim() {
        return orgDim;
    }

    public Dimension getPeriodDim() {
        return periodDim;
    }

    public Dimension getAccountDim() {
        return accountDim;
    }

    public List<String> getHashDimensionNumberList() {
        return hashDimensionNumberList;
    }

}
