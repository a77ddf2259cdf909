/*
 * Maps a date value in a source row to the id of the period whose begin–end range contains it. The
 * constructor builds the sync schema from the scheme object. When the period dimension's source
 * property is a date-time property bound to bd_period or pa_analysisperiod, it loads those
 * periods' ids and date bounds from cache into three parallel lists, along with the source and
 * target field names. convert then scans those lists for each row and writes the matching id into
 * the output row through FAFDataSyncUtil.setRowXValue.
 */
package kd.macc.faf.datasync.transformer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.datasource.dynamic.DataSource;
import kd.macc.faf.datasync.BusinessDynamicObjectFactory;
import kd.macc.faf.datasync.exec.data.DataSyncDimension;
import kd.macc.faf.datasync.exec.data.DataSyncModel;
import kd.macc.faf.datasync.exec.data.DataSyncSchema;
import kd.macc.faf.datasync.util.FAFDataSyncUtil;

/**
 * <p>
 * The type Date conversion trans former.
 *
 */
public class DateConversionTransFormer implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * These are parallel lists: index i of startDates, endDates and periodIds describes the same
     * period, so they are appended together and must keep the same length.
     */
    List<Date> startDates = new ArrayList<>(10);
    List<Date> endDates = new ArrayList<>(10);
    List<Long> periodIds = new ArrayList<>(10);
    /**
     * Both field names stay null, and the lists stay empty, unless the constructor matched one of
     * the two period entities.
     */
    String sourceField;
    String targetField;

    /**
     * Instantiates a new Date conversion trans former.
     * 日期转换，比如（时间点-期间 ）转换， 就是将 日期数据，转换成期间 例如  期间为：2022年1月-6月，当日期为 2022-04-04时，需要转换成对应期间
     *
     * @param schemeObj     方案
     * @param periodIdSet   set期间id
     */
    public DateConversionTransFormer(DynamicObject schemeObj, Set<Long> periodIdSet) {
        DataSyncSchema<? extends DataSource> entitySyncSchema = BusinessDynamicObjectFactory.createDataSyncSchema(schemeObj);
        DataSyncModel syncModel = entitySyncSchema.getSyncModel();

        // Looks up the dimension whose number is the model's period number; the map must contain
        // it, since the result is dereferenced straight away.
        DataSyncDimension periodSync = entitySyncSchema.getSyncDimensionMap().get(syncModel.getPeriodNumber());
        if (periodSync.getSourceProperty() instanceof DateTimeProp){
            // The two period entities name their start column differently (begindate versus
            // startdate), so the branches differ only in that column and the entity name.
            if("bd_period".equals(periodSync.getSourceEntityname())){
                // 基础维度-会计期间
               Map<Object, DynamicObject> periodMap =  BusinessDataServiceHelper.loadFromCache("bd_period","id, begindate, enddate", new QFilter[]{new QFilter("id","in",periodIdSet)});
               // Only periods whose ids are in periodIdSet are loaded, and the map's iteration
               // order becomes the order in which convert tests the ranges.
               for (DynamicObject dyn : periodMap.values()){
                   startDates.add(dyn.getDate("begindate"));
                   endDates.add(dyn.getDate("enddate"));
                   periodIds.add(dyn.getLong("id"));
               }
               this.targetField = periodSync.getNumber();
               this.sourceField = periodSync.getSourceNumber();
            }else if("pa_analysisperiod".equals(periodSync.getSourceEntityname())){
                // pa_analysisperiod 分析期间
                Map<Object, DynamicObject> periodMap = BusinessDataServiceHelper.loadFromCache("pa_analysisperiod","id, startdate, enddate", new QFilter[]{new QFilter("id","in",periodIdSet)});
                for (DynamicObject dyn : periodMap.values()){
                    startDates.add(dyn.getDate("startdate"));
                    endDates.add(dyn.getDate("enddate"));
                    periodIds.add(dyn.getLong("id"));
                }
                this.targetField = periodSync.getNumber();
                this.sourceField = periodSync.getSourceNumber();
            }
        }
    }

    /**
     * 将日期转换为所在期间的id
     *
     * @param outputTargetRow 输出目标行
     * @param newRowMeta      newRowMeta列元
     * @param rowX            要转换rowx
     * @param rowMeta         列元数据
     * @return boolean
     */
    public boolean convert(RowX outputTargetRow, RowMeta newRowMeta, RowX rowX, RowMeta rowMeta){
        // Returns false only when the source field is absent from rowMeta or its value is not a
        // Date; a date that falls in no period still returns true and leaves the target unset.
        boolean result = true;
        int sourceIndex ;
        if((sourceIndex = rowMeta.getFieldIndex(sourceField)) != -1 && rowX.get(sourceIndex) instanceof Date){
            Date date = rowX.getDate(sourceIndex);
            for (int i=0;i< startDates.size();i++){
                // Both bounds are inclusive and compared as full timestamps, so a period from
                // 2023-07-01 to 2023-09-30 matches 2023-09-30 at that bound's exact time. The loop
                // does not stop at a match, so where ranges overlap, the last matching period's id
                // is what stays in the output row.
                if (date.compareTo(startDates.get(i)) >= 0 &&
                        date.compareTo(endDates.get(i)) <=0){
                    FAFDataSyncUtil.setRowXValue(outputTargetRow, this.targetField, this.periodIds.get(i), newRowMeta);
                }
            }
        }else {
            result = false;
        }
        return result;
    }

    /**
     * 得到目标字段
     *
     * @return {@link String}
     */
    public String getTargetField() {
        return targetField;
    }
}
