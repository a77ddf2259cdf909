/*
 * Builds an analysis model from its record, splitting its dimensions into fixed and other groups
 * and its measures by measure type. loadFromDynamicObject collects ids from the dimension and
 * measure entries and loads the full records in bulk. It wraps each record in a FAFDimensionModel
 * or FAFMeasureModel and files it into dimensionMap or measureMap through addDim and addMeasure.
 * Dimensions must be filed before measures, because each calculation measure looks up its
 * dimension through getDim. The org and period fixed dimensions are also kept in their own fields
 * and returned together by getIndexDimList.
 */
package kd.macc.faf.model.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.macc.faf.enums.DimensionNecessityEnum;
import kd.macc.faf.enums.MeasureTypeEnum;
import kd.macc.faf.helper.FAFDimensionHelper;
import kd.macc.faf.helper.FAFMeasureHelper;

public class FAFAnalysisModelModel extends BasePropModel {

    private static final long serialVersionUID = 2736669290109976384L;
    /**
     * Keys of dimensionMap: key 1 holds dimensions marked with a necessity code, and key 2 holds
     * the rest.
     */
    private static final int DIMENSION_TYPE_FIX = 1;
    private static final int DIMENSION_TYPE_OTHER = 2;

    /**
     * Both maps are created lazily by the add methods, so each stays null until something is added
     * to it.
     */
    private Map<Integer, List<FAFDimensionModel>> dimensionMap;
    private Map<Integer, List<FAFMeasureModel>> measureMap;
    /**
     * 固定维度-组织
     */
    private FAFDimensionModel orgDim;
    /**
     * 固定维度-期间
     */
    private FAFDimensionModel periodDim;

    @Override
    public void loadFromDynamicObject(DynamicObject sourceDynamicObject, boolean fetchBaseValue) {
        super.loadFromDynamicObject(sourceDynamicObject, fetchBaseValue);
        DynamicObjectCollection dimensionEntry = sourceDynamicObject.getDynamicObjectCollection("dimension_entry");
        DynamicObjectCollection measureEntry = sourceDynamicObject.getDynamicObjectCollection("measure_entry");

        // Numbers of dimensions whose entry carries any necessity code; after the bulk load they
        // are used to sort the models into fixed and other.
        Set<String> necessityDimSet = new HashSet<>(3);

        // Ids are gathered in entry order, so each helper can load all of its records in a single
        // call.
        Object[] dimensionIds = new Object[dimensionEntry.size()];
        Object[] measureIds = new Object[measureEntry.size()];

        String orgNumber = "";
        String periodNumber = "";

        int i = 0;
        for (DynamicObject entry : dimensionEntry) {
            String necessityDim = entry.getString("necessity_dim");
            DynamicObject dimension = entry.getDynamicObject("dimension");
            dimensionIds[i] = dimension.getPkValue();
            if (StringUtils.isNotBlank(necessityDim)) {
                String dimNumber = dimension.getString("number");
                necessityDimSet.add(dimNumber);
                // Only the ORG and PERIOD codes are remembered by number; any other necessity code
                // still marks the dimension as fixed.
                if (DimensionNecessityEnum.ORG.getCode().equals(necessityDim)) {
                    orgNumber = dimNumber;
                } else if (DimensionNecessityEnum.PERIOD.getCode().equals(necessityDim)) {
                    periodNumber = dimNumber;
                }
            }
            i++;
        }

        i = 0;
        for (DynamicObject entry : measureEntry) {
            DynamicObject measure = entry.getDynamicObject("measure");
            measureIds[i] = measure.getPkValue();
            i++;
        }

        // Dimensions are classified by their number, matched against the numbers gathered above,
        // not by their id.
        DynamicObject[] dimensionCols = FAFDimensionHelper.loadDimension(dimensionIds);
        for (DynamicObject dim : dimensionCols) {
            String number = dim.getString("number");
            FAFDimensionModel dimensionModel = new FAFDimensionModel();
            dimensionModel.loadFromDynamicObject(dim, true);
            if (necessityDimSet.contains(number)) {
                this.addFixDim(dimensionModel);
                // A fixed dimension becomes orgDim or periodDim when its number equals the number
                // recorded for that necessity.
                if (orgNumber.equals(number)) {
                    this.orgDim = dimensionModel;
                } else if (periodNumber.equals(number)) {
                    this.periodDim = dimensionModel;
                }
            } else {
                this.addOtherDim(dimensionModel);
            }
        }
        DynamicObject[] measureCols = FAFMeasureHelper.loadMeasure(measureIds);
        for (DynamicObject measure : measureCols) {
            FAFMeasureModel measureModel = new FAFMeasureModel();
            measureModel.loadFromDynamicObject(measure, true);
            MeasureTypeEnum measureType = measureModel.getMeasureType();
            // A calculation measure is linked to the dimension named on its own record. getDim
            // searches only this model's dimensions, so a dimension that is not in dimension_entry
            // yields null.
            if (MeasureTypeEnum.CALCULATION == measureType) {
                DynamicObject dimensionObject = measure.getDynamicObject("dimension");
                FAFDimensionModel dimensionModel = this.getDim(dimensionObject.getPkValue());
                measureModel.setDimension(dimensionModel);
            }
            // Measures are grouped by the integer code of their type, which is the same key that
            // getCalMeasure and getOrdinaryMeasure read.
            this.addMeasure(measureType.getCode(), measureModel);
        }
    }

    /**
     * Returns the stored list itself, so any change a caller makes to it changes the model.
     */
    public List<FAFDimensionModel> getOtherDim() {
        return dimensionMap.get(DIMENSION_TYPE_OTHER);
    }

    public List<FAFDimensionModel> getFixDim() {
        return dimensionMap.get(DIMENSION_TYPE_FIX);
    }

    /**
     * Builds a new list with the other dimensions first and the fixed ones after; a group that is
     * missing is skipped.
     */
    public List<FAFDimensionModel> getAllDim() {
        List<FAFDimensionModel> list = new ArrayList<>(2);
        List<FAFDimensionModel> otherList = dimensionMap.get(DIMENSION_TYPE_OTHER);
        if (otherList != null) {
            list.addAll(otherList);
        }
        List<FAFDimensionModel> fixList = dimensionMap.get(DIMENSION_TYPE_FIX);
        if (fixList != null) {
            list.addAll(fixList);
        }
        return list;
    }

    /**
     * Searches both groups in order and matches with equals, so the argument must have the same
     * type as the stored id for a match.
     */
    public FAFDimensionModel getDim(Object id) {
        for (List<FAFDimensionModel> list : dimensionMap.values()) {
            for (FAFDimensionModel model : list) {
                if (id.equals(model.getId())) {
                    return model;
                }
            }
        }
        return null;
    }

    public void addFixDim(FAFDimensionModel dimension) {
        this.addDim(DIMENSION_TYPE_FIX, dimension);
    }

    public void addOtherDim(FAFDimensionModel dimension) {
        this.addDim(DIMENSION_TYPE_OTHER, dimension);
    }

    /**
     * Appends to the list for the key, creating the map and the list on first use; duplicates are
     * not checked.
     */
    public void addDim(Integer dimensionType, FAFDimensionModel dimension) {
        if (this.dimensionMap == null) {
            this.dimensionMap = new HashMap<>(2);
        }
        List<FAFDimensionModel> list = dimensionMap.get(dimensionType);
        if (list == null) {
            list = new ArrayList<>(2);
            this.dimensionMap.put(dimensionType, list);
        }
        list.add(dimension);
    }

    public void addMeasure(Integer measureType, FAFMeasureModel measure) {
        if (this.measureMap == null) {
            this.measureMap = new HashMap<>(2);
        }
        List<FAFMeasureModel> list = measureMap.get(measureType);
        if (list == null) {
            list = new ArrayList<>(2);
            this.measureMap.put(measureType, list);
        }
        list.add(measure);
    }

    /**
     * @return 计算度量列表
     */
    public List<FAFMeasureModel> getCalMeasure() {
        return measureMap.get(MeasureTypeEnum.CALCULATION.getCode());
    }

    /**
     * 原始度量列表
     * @return 原始度量列表
     */
    public List<FAFMeasureModel> getOrdinaryMeasure() {
        return measureMap.get(MeasureTypeEnum.ORDINARY.getCode());
    }

    /**
     * 查询指定编码的原始度量
     * @param number 原始度量编码
     * @return 原始度量
     */
    public FAFMeasureModel findOrdinaryMeasure(String number) {
        return this.findMeasureByNumber(MeasureTypeEnum.ORDINARY, number);
    }

    /**
     * 查询指定编码的计算度量
     * @param number 计算度量编码
     * @return 计算度量
     */
    public FAFMeasureModel findCalMeasure(String number) {
        return this.findMeasureByNumber(MeasureTypeEnum.CALCULATION, number);
    }

    /**
     * Returns null when no measures are loaded, when none of that type exist, or when no number
     * matches exactly.
     */
    public FAFMeasureModel findMeasureByNumber(MeasureTypeEnum type, String number) {
        List<FAFMeasureModel> list = measureMap == null ? null : measureMap.get(type.getCode());
        if (list == null) {
            return null;
        }
        for (FAFMeasureModel measure : list) {
            if (number.equals(measure.getNumber())) {
                return measure;
            }
        }
        return null;
    }

    /**
     * Always holds two entries, org first and then period; an entry is null when no dimension was
     * marked with that necessity.
     */
    public List<FAFDimensionModel> getIndexDimList() {
        List<FAFDimensionModel> indexDimList = new ArrayList<>(2);
        indexDimList.add(this.orgDim);
        indexDimList.add(this.periodDim);
        return indexDimList;
    }

    public FAFDimensionModel getOrgDim() {
        return orgDim;
    }

    public FAFDimensionModel getPeriodDim() {
        return periodDim;
    }

}
