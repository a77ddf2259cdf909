/*
 * Checks a deletion request for supplementary-record rows in an analysis model's detail table and
 * blocks rows that may not be deleted. tryValidate reads the model id and each selected row's
 * screen index from the option variables. It then confirms that all selected rows share one period
 * and that the period is open. For models that are not CK, it flags rows whose summaryid already
 * has processed data, or that an adjustment bill modified after the row was created. Row numbers
 * in the messages are shifted to account for rows that will be deleted. Any exception raised along
 * the way is passed to FAFUtils.throwEx.
 */
package kd.macc.faf.system.validate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.faf.common.FAFUtils;
import kd.macc.faf.designer.model.ModelBusinessDynamic;
import kd.macc.faf.dto.FAFDynamicEntryDTO;
import kd.macc.faf.service.PeriodServiceHelper;

/**
 * 补录数据删除检查：所选数据须属于同一期间且期间未关闭，已被处理或已被数据调整单使用的数据不允许删除
 */
public class FAFImportDataDeleteValidator extends AbstractValidator {

    @Override
    public void validate() {
        try {
            // Every failure inside tryValidate, including parse errors on the option variables,
            // ends up in FAFUtils.throwEx.
            tryValidate();
        } catch (Exception ex) {
            FAFUtils.throwEx(ex);
        }
    }

    private void tryValidate() {
        // The variables hold "analysismodel" and, keyed by each selected row id as a string, that
        // row's index in the on-screen list; without variables or a model id, nothing is checked.
        Map<String, String> params = this.getOption().getVariables();
        if (params == null || params.isEmpty()) {
            return;
        }
        String modelIdStr = params.get("analysismodel");
        if (modelIdStr == null || modelIdStr.isEmpty()) {
            return;
        }
        Long modelId = Long.parseLong(modelIdStr);
        ModelBusinessDynamic modelBusinessDynamic = ModelBusinessDynamic.create(modelId);
        String detailEntity = modelBusinessDynamic.getTableNumber_d();
        ExtendedDataEntity[] dataEntities = this.dataEntities;
        int size = dataEntities.length;
        Map<Long, Integer> selectIndexMap = new HashMap<>(size);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            Long rowId = dataEntity.getDataEntity().getLong("id");
            // Each selected id needs its own variable entry; a missing or non-numeric entry makes
            // parseInt throw NumberFormatException.
            int rowIndex = Integer.parseInt(params.get(String.valueOf(rowId)));
            selectIndexMap.put(rowId, rowIndex);
        }
        //校验所选数据是否属于同一期间，且期间处于打开状态
        String orgNumber = modelBusinessDynamic.getOrgNumber();
        String periodNumber = null;
        String periodEntity = modelBusinessDynamic.getPeriodEntityId();
        // Only these two period entities give a period field; for any other, periodId stays null
        // and the method returns at the CK check without further checks.
        if("bd_period".equals(periodEntity) ||
                "pa_analysisperiod".equals(periodEntity)){
            periodNumber = modelBusinessDynamic.getPeriodNumber();
        }
        Long periodId = null;
        if(periodNumber!=null){
            Set<Long> orgIdSet = new HashSet<>();
            Set<Long> periodIdSet = new HashSet<>();
            QFilter idFilter = new QFilter("id", "in", selectIndexMap.keySet());
            // The org and period columns are selected by the field names the model returns, in a
            // single query over all selected ids.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("faf.importdata.deletevalidator",
                    detailEntity,
                    orgNumber + "," + periodNumber,
                    idFilter.toArray(), null)){
                for (Row row : dataSet) {
                    orgIdSet.add(row.getLong(orgNumber));
                    periodIdSet.add(row.getLong(periodNumber));
                }
            }
            // An empty result also fails here, since an empty set has size 0, so ids that match no
            // rows get the multi-period message.
            if(periodIdSet.size() != 1){
                throw new KDBizException(ResManager.loadKDString("不可以同时删除多个期间的补录数据。", "FAFImportDataDeleteValidator_5", "macc-faf-opplugin"));
            }
            periodId = periodIdSet.stream().findFirst().get();
            boolean checkPeriod = PeriodServiceHelper.checkPeriodOrgList(modelId,
                    new ArrayList<>(orgIdSet), new ArrayList<>(periodIdSet), true);
            if(!checkPeriod){
                //期间关闭
                if(1 == selectIndexMap.size()){
                    throw new KDBizException(ResManager.loadKDString("当前期间处于关闭状态，请到“期间管理”打开期间。", "FAFImportDataDeleteValidator_4", "macc-faf-opplugin"));
                }else if(selectIndexMap.size() > 1){
                    throw new KDBizException(ResManager.loadKDString("当前所选数据包含处于关闭状态的期间，请到“期间管理”打开相应的期间。", "FAFImportDataDeleteValidator_3", "macc-faf-opplugin"));
                }
            }
        }

        // Processing and adjustment checks run only for non-CK models that have a resolved period.
        if (modelBusinessDynamic.isCK() || periodId == null) {
            return;
        }
        //非CK模型才校验补录数据是否已被处理，或是否已被数据调整单使用
        List<Integer> rowDataHasDealList = new ArrayList<>(1);
        Map<Integer,String> rowDataHasUsedByAdjustMap = new HashMap<>(1);
        //获取该期间数据调整单的修改时间和单号，按summaryid分组
        Map<Long, List<Tuple<Date,String>>> adjustData = geDataFromAdjust(modelId,periodId);
        Set<Long> summaryIdSet = new HashSet<>(size);
        QFilter idFilter = new QFilter("id", "in", selectIndexMap.keySet());
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("faf.importdata.deletevalidator2",
                detailEntity,
                "id,createtime,summaryid",
                idFilter.toArray(), null)){
            // Each returned row is checked against processed data first, then against adjustment
            // bills.
            for (Row row : dataSet) {
                Long currentId = row.getLong("id");
                Integer selectRowIndex = selectIndexMap.get(currentId);
                Long summaryId = row.getLong("summaryid");
                Date selectRowCreateTime = row.getDate("createtime");
                //判断补录数据是否已被整理
                appendMsgIfDataProcessed(detailEntity, currentId, summaryId,
                        selectRowCreateTime, selectRowIndex, rowDataHasDealList);
                //判断补录数据是否已被数据调整使用
                if (!summaryIdSet.add(currentId)) {
                    continue;
                }
                List<Tuple<Date,String>> tupleList = adjustData.get(summaryId);
                //没有数据调整单引用过，或当前数据没有创建时间：不做校验
                if (tupleList == null ||selectRowCreateTime == null) {
                    continue;
                }
                // The first bill modified after the row's creation marks the row with that bill
                // number. Example: the row was created at 10:00 and bills were modified at 09:00
                // and 11:00, so the 11:00 bill is recorded.
                for (Tuple<Date, String> dateAndBillNumberTuple : tupleList) {
                    //数据调整单修改时间大于当前数据补录包的记录时间  说明该补录数据包可能参与了数据调整
                    if(selectRowCreateTime.before(dateAndBillNumberTuple.item1)){
                        rowDataHasUsedByAdjustMap.put(selectRowIndex,dateAndBillNumberTuple.item2);
                        break;
                    }
                }
            }
        }

        //区分可删除与不可删除的行
        List<Integer> successDeleteRowList = new ArrayList<>(1);
        List<Integer> failureDeleteRowList = new ArrayList<>(1);
        // A row is deletable only when it is neither processed nor used by an adjustment bill.
        for(Long rowId : selectIndexMap.keySet()){
            int rowIndex = Integer.parseInt(params.get(String.valueOf(rowId)));
            if(!rowDataHasDealList.contains(rowIndex) && !rowDataHasUsedByAdjustMap.containsKey(rowIndex)){
                successDeleteRowList.add(rowIndex);
            }else{
                failureDeleteRowList.add(rowIndex);
            }
        }

        //全部可以删除
        if(!successDeleteRowList.isEmpty() && failureDeleteRowList.isEmpty()){
            return;
        }
        // Reaching here with deletable rows means there is also at least one blocked row, because
        // the all-deletable case has already returned.
        boolean hasSuccessAndFailure = !successDeleteRowList.isEmpty();
        //不可删除的行提示原因：
        for (ExtendedDataEntity dataEntity : dataEntities) {
            Long rowId = dataEntity.getDataEntity().getLong("id");
            int rowIndex = Integer.parseInt(params.get(String.valueOf(rowId)));
            // Shown numbers are 1-based. When some rows will be deleted, the index drops by the
            // count of deletable rows before it. Example: index 4 with deletable rows 1 and 2
            // gives 2, shown as row 3.
            int newRowNumber = hasSuccessAndFailure ?
                    (getNewRowIndexAfterSuccessDelete(rowIndex, successDeleteRowList) + 1) :
                    (rowIndex +1);

            // When nothing is processed and exactly one row is used by an adjustment, only that
            // row gets the message naming the bill, and the loop stops there.
            if (rowDataHasDealList.isEmpty() && rowDataHasUsedByAdjustMap.size() == 1
                    && rowDataHasUsedByAdjustMap.containsKey(rowIndex)) {
                addMessage(dataEntity, String.format(
                        ResManager.loadKDString("第%d行数据已被使用，如需删除，请先在数据调整单“%s”中删除该数据。",
                                "FAFImportDataDeleteValidator_0", "macc-faf-opplugin"),
                        newRowNumber, rowDataHasUsedByAdjustMap.get(rowIndex)));
                break;
            } else if (rowDataHasDealList.contains(rowIndex)) {
                addMessage(dataEntity, String.format(
                        ResManager.loadKDString("第%d行数据已被处理过，不允许删除，请重新选择。",
                                "FAFImportDataDeleteValidator_1", "macc-faf-opplugin"), newRowNumber));
            } else if (rowDataHasUsedByAdjustMap.containsKey(rowIndex)) {
                addMessage(dataEntity, String.format(
                        ResManager.loadKDString("第%d行数据已被使用，请先在数据调整单“%s”中删除该数据。",
                                "FAFImportDataDeleteValidator_2", "macc-faf-opplugin"),
                        newRowNumber, rowDataHasUsedByAdjustMap.get(rowIndex)));
            }
        }

    }

    /**
     * The index drops by one for each deletable index below it, and the currentRowIndex > 0 guard
     * keeps it from going below zero.
     */
    private Integer getNewRowIndexAfterSuccessDelete(int currentRowIndex, List<Integer> successDeleteRowList){
        for(Integer successDeleteRowIndex : successDeleteRowList){
            //已删除成功的行 在提示需要删除的行之前 要进行行号修正
            if(successDeleteRowIndex < currentRowIndex && currentRowIndex > 0){
                currentRowIndex--;
            }
        }
        return currentRowIndex;
    }


    //数据收集：Map<summaryid,数据调整单>
    private Map<Long, List<Tuple<Date, String>>> geDataFromAdjust(Long modelId,  Long periodId){
        // summaryIdMap is the result. billidMap holds each adjustment bill id's (modify time, bill
        // number) entries, for use in the originid lookup.
        Map<Long, List<Tuple<Date, String>>> summaryIdMap = new HashMap<>(100);
        Map<Long, List<Tuple<Date, String>>> billidMap = new HashMap<>(100);
        QFilter qFilter = new QFilter("analysismodel", "=", modelId)
                .and("period", "=", periodId);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("faf.importdata.deletevalidator3",
                "pa_dataadjust", "id,modifytime,billno,adjustjson_tag", qFilter.toArray(), null)){
            for (Row row : dataSet) {
                String adjustBillNo = row.getString("billno");
                Date modifyTime = row.getDate("modifytime");
                Tuple<Date, String> tuple = Tuple.create(modifyTime, adjustBillNo);
                billidMap.computeIfAbsent(row.getLong("id"), v -> new ArrayList<>()).add(tuple);
                String adjustJsonTag = row.getString("adjustjson_tag");
                // The tag is parsed as a list of entry DTOs. In each DTO, the first data row whose
                // last element's string is longer than one character is taken as a summaryid, and
                // the remaining rows of that DTO are skipped.
                if(StringUtils.isNotEmpty(adjustJsonTag)){
                    List<FAFDynamicEntryDTO> entryList = JSON.parseObject(adjustJsonTag,
                            new TypeReference<List<FAFDynamicEntryDTO>>() {});
                    for(FAFDynamicEntryDTO dto : entryList){
                        Object[][] dataArr = dto.getData();
                        if(dataArr == null){
                            continue;
                        }
                        for(Object[] objects : dataArr){
                            String idStrValue = objects[objects.length - 1] == null ? null : String.valueOf(objects[objects.length - 1]);
                            if(idStrValue!=null && idStrValue.length()>1){
                                //Map<summaryid,数据调整单>
                                summaryIdMap.computeIfAbsent(Long.valueOf(idStrValue),k-> new ArrayList<>(1)).add(tuple);
                                break;
                            }
                        }
                    }
                }
            }
        }
        //根据调整前记录中的originid补充summaryid与数据调整单的对应关系
        Set<Long> longSet = billidMap.keySet();
        QFilter filter = new QFilter("billid", "in", longSet)
                .and("fieldkey", "=", "originid");
        try(DataSet originDataSet = QueryServiceHelper.queryDataSet("faf.importdata.deletevalidator4",
                "pa_dataadjust_before", "billid,fieldvalue",
                filter.toArray(), null).distinct()){
            for (Row row : originDataSet) {
                Long billid = row.getLong("billid");
                //修改前summaryid不一定等于修改后
                Long summaryid = Long.valueOf(row.getString("fieldvalue"));
                List<Tuple<Date,String>> tuples = billidMap.get(billid);
                summaryIdMap.computeIfAbsent(summaryid,k-> new ArrayList<>(1)).addAll(tuples);
            }
        }
        return summaryIdMap;
    }

    //同一summaryid下存在已处理的其他数据且其创建时间晚于所选数据（或为空）时，记录该行不允许删除
    private void appendMsgIfDataProcessed(String entityNumber, Long currentId, Long summaryId,
                                          Date selectRowCreateTime, Integer selectRowIndex, List<Integer> rowDataHasDealList){
        // Other rows with the same summaryid count only when their datastatus is -1, -2 or -3.
        QFilter summaryIdFilter = new QFilter("summaryid", "=", summaryId)
                .and(new QFilter("datastatus", "in", Arrays.asList(-1,-2,-3)));
        DynamicObjectCollection dataCol = QueryServiceHelper.query(entityNumber,
                "id,createtime", summaryIdFilter.toArray());
        if (dataCol != null && !dataCol.isEmpty()) {
            for (DynamicObject obj : dataCol) {
                // The selected row itself is skipped. Another row counts when its createtime is
                // null or later than the selected row's; if the selected row has no createtime,
                // only others without one count. Example: selected 10:00, other 11:00 is flagged,
                // other 09:00 is not.
                if (currentId != obj.getLong("id")) {
                    Date createTime = obj.getDate("createtime");
                    //如果createtime为空 则默认是后执行的 那么是需要提示的
                    //如果createTime晚于所选数据的创建时间，说明所选数据之后已被处理，需要提示
                    if (createTime != null && (selectRowCreateTime == null || !selectRowCreateTime.before(createTime))) {
                        continue;
                    }
                    // Each matching row appends the index again, so the list can hold duplicates,
                    // which the contains checks tolerate.
                    rowDataHasDealList.add(selectRowIndex);
                }
            }
        }
    }

}
