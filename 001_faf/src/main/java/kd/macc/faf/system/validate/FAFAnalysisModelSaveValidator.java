/*
 * Validates the save of an analysis model and accepts only one record at a time. For that record
 * it first checks the dimension and measure entries. It then asks ModelFieldsValidator for
 * dimensions that appear as both a dimension and a measure. Last, it checks header rules tied to
 * the database type and the field choice in each row. Problems are recorded with addErrorMessage,
 * so they are reported together. Only an exception stops the checks, and any exception is turned
 * into a business exception by FAFUtils.bizExption.
 */
package kd.macc.faf.system.validate;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.macc.faf.common.FAFUtils;
import kd.macc.faf.designer.enums.DataBaseType;
import kd.macc.faf.designer.model.ModelBusinessDynamic;
import kd.macc.faf.enums.DimensionNecessityEnum;
import kd.macc.faf.enums.DimensionTypeEnum;
import kd.macc.faf.enums.FAFDimensionTypeEnum;
import kd.macc.faf.system.ModelFieldsValidator;

import org.apache.commons.lang3.ArrayUtils;

/**
 * 分析模型保存校验器
 *
 */
public class FAFAnalysisModelSaveValidator extends AbstractValidator {

    // 业务单元
    private static final String BOS_ORG = "bos_org";
    //会计科目， 科目表
    private static final String PA_ACCOUNT = "pa_account";
    /**
     * Together with PA_ACCOUNT, this marks the account sources whose dimension must have a group
     * value; see accountTypeNess in validateEntry.
     */
    private static final String BD_ACCOUNTVIEW = "bd_accountview";
    //会计期间， 分析期间
    private static final String[] BD_PERIOD = {"bd_period", "pa_analysisperiod"};

    @Override
    public void validate() {
        try {
            // More than one record throws instead of adding a message; the catch below converts
            // the exception.
            if (this.dataEntities.length > 1) {
                throw new KDBizException("not support save multi object.");
            }

            for(ExtendedDataEntity dataEntity:dataEntities) {
                validateEntry(dataEntity);
                validateSystemSource(dataEntity);
                validHead(dataEntity);
            }

        } catch (Exception exception) {
            throw FAFUtils.bizExption(exception);
        }
    }

    private void validHead(ExtendedDataEntity dataEntity){
        ModelBusinessDynamic dynamic = ModelBusinessDynamic.create(dataEntity.getDataEntity());
        // 如果是ck，时间/期间维度不允许为时间类型
        DynamicObject periodField = dynamic.getPeriodField().getDynamic();
        // The period field may be unset, so it is null-checked before its type is read. The error
        // applies only when the model's database type is ClickHouse and the period dimension's
        // type is date.
        if(periodField != null && DataBaseType.FAF_CK.eq(dynamic.getDataBaseType())
                && FAFDimensionTypeEnum.DATE.eq(periodField.getString("dimensiontype"))){
            this.addErrorMessage(dataEntity,
                    ResManager.loadKDString("“数据库类型”为 ClickHouse库时，模型必要维度“时间/期间”的维度类型不支持时间类型。",
                            "FAFAnalysisModelSaveValidator_23", "macc-faf-opplugin", new Object[0]));
        }

        DynamicObjectCollection dEntry = dynamic.getDimensionEntry();
        for (int i = 0; i < dEntry.size(); i++) {
            DynamicObject entry = (DynamicObject)dEntry.get(i);
            DynamicObject dimension = entry.getDynamicObject("dimension");
            // Rows without a dimension are skipped without error. The index i still counts every
            // row, so messages show i + 1 as the 1-based grid row.
            if (dimension == null) {
                continue;
            }
            String dimensionType = dimension.getString("dimensiontype");
            // For database-scene and assistant-data dimension types, a blank field_number_tag
            // gives an error naming the row.
            if (FAFDimensionTypeEnum.DATABASE.eqScene(dimensionType) || FAFDimensionTypeEnum.ASSISTANTDATA.eq(dimensionType)) {
                String fieldNumber = entry.getString("field_number_tag");
                if (StringUtils.isBlank(fieldNumber)) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("维度分录，第%d行请选择字段。",
                            "FAFAnalysisModelSaveValidator_24", "macc-faf-opplugin", new Object[0]), i + 1));
                }
            }

        }

    }

    private void validateEntry(ExtendedDataEntity dataEntity) {
        DynamicObjectCollection dimensionEntry = (DynamicObjectCollection)dataEntity.getValue("dimension_entry");
        //维度和度量id
        Set<Long> dimeAndMeasureSet = new HashSet(10);

        // periodIndex and subjectIndex hold the 1-based rows of the period and account dimensions,
        // for messages added after the measure checks. The two flags record whether those rows
        // need the group-value message.
        Integer periodIndex = null;
        Integer subjectIndex = null;
        boolean verifyPeriodType = false;
        boolean accountTypeNess = false;
        // An absent or empty dimension entry skips this whole block, including the three
        // missing-required-dimension messages.
        if (dimensionEntry != null && !dimensionEntry.isEmpty()) {
            int rowIndex = 1;
            // These three flags start true, meaning the required dimension is missing, and are
            // cleared when a row with that necessity is found.
            boolean entityNess = true;
            boolean periodNess = true;
            boolean subjectNess = true;
            Set<String> dimensionNumbers = new HashSet(dimensionEntry.size());
            for (DynamicObject dimEntry : dimensionEntry) {
                String necessityDim = dimEntry.getString("necessity_dim");
                DynamicObject dim = dimEntry.getDynamicObject("dimension");
                dimeAndMeasureSet.add((Long)dim.getPkValue());
                dimensionNumbers.add(dim.getString("number"));
                if (DimensionNecessityEnum.ORG.getCode().equals(necessityDim)) {
                    if (!"bos_org".equals(dim.getString("dimensionsource.number"))) {
                        this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("维度分录第%d行：模型必要维度“组织”对应的维度所绑定的维度来源必须是业务单元，请重新选择。", "FAFAnalysisModelSaveValidator_0", "macc-faf-opplugin", new Object[0]), rowIndex));
                    }

                    entityNess = false;
                } else if (DimensionNecessityEnum.PERIOD.getCode().equals(necessityDim)) {
                    // If several rows are marked as period, the last one decides periodIndex and
                    // verifyPeriodType.
                    periodIndex = rowIndex;
                    String dimensionsourceNumber = dim.getString("dimensionsource.number");
                    String dimensionType = dim.getString("dimensiontype");
                    // A period row passes if its source is bd_period or pa_analysisperiod, or if
                    // its type is date. For example, source bd_period with a non-date type passes.
                    // Another source with a non-date type fails, and periodIndex is then cleared
                    // so the later group-value message is not also shown for that row.
                    if (!ArrayUtils.contains(BD_PERIOD, dimensionsourceNumber) && DimensionTypeEnum.DATE != DimensionTypeEnum.getCode(dimensionType)) {
                        this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("维度分录第%d行：模型必要维度“时间/期间”对应维度所绑定的维度来源必须是会计期间/分析期间，或者模型必要维度“时间/期间”对应维度类型是时间维度，请重新选择。", "FAFAnalysisModelSaveValidator_1", "macc-faf-opplugin", new Object[0]), rowIndex));
                        periodIndex = null;
                    }

                    //如果是时间维度，不需要校验是否选择会计科目
                    if(DimensionTypeEnum.DATE == DimensionTypeEnum.getCode(dimensionType)){
                        subjectNess = false;
                    }

                    // Only a bd_period source with no group value triggers the type-field message
                    // at the end.
                    verifyPeriodType = BD_PERIOD[0].equals(dimensionsourceNumber) && dim.get("group") == null;
                    periodNess = false;
                } else if (DimensionNecessityEnum.ACCOUNT.getCode().equals(necessityDim)) {
                    subjectIndex = rowIndex;
                    subjectNess = false;
                    if(FAFDimensionTypeEnum.DATE.eq(dim.getString("dimensiontype"))){
                        this.addErrorMessage(dataEntity,
                                ResManager.loadKDString("必要维度“会计科目”的维度类型不能为“时间维度”。",
                                        "FAFAnalysisModelSaveValidator_25", "macc-faf-opplugin", new Object[0]));
                    }
                    String dimEntityNumber = dim.getString("dimensionsource.number");
                    // An account dimension from either account source with no group value triggers
                    // the type-field message at the end.
                    if ((BD_ACCOUNTVIEW.equals(dimEntityNumber) || PA_ACCOUNT.equals(dimEntityNumber))
                            && dim.get("group") == null) {
                        accountTypeNess = true;
                    }
                }

                ++rowIndex;
            }

            // Numbers are compared through a set. For example, three rows where two dimensions
            // share a number give a set of two, which differs from three and adds the duplicate
            // message.
            if (dimensionNumbers.size() != dimensionEntry.size()) {
                addErrorMessage(dataEntity, ResManager.loadKDString("维度分录中不允许存在重复的数据。", "FAFAnalysisModelSaveValidator_18", "macc-faf-opplugin", new Object[0]));
            }

            if (entityNess) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("请在维度分录中选择模型必要维度“组织”。", "FAFAnalysisModelSaveValidator_2", "macc-faf-opplugin", new Object[0]));
            }

            if (periodNess) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("请在“维度”中选择：模型必要维度“时间/期间”。", "FAFAnalysisModelSaveValidator_3", "macc-faf-opplugin", new Object[0]));
            }

            if (subjectNess) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("请在维度分录中选择模型必要维度“会计科目”。", "FAFAnalysisModelSaveValidator_4", "macc-faf-opplugin", new Object[0]));
            }
        }

        DynamicObjectCollection measureEntry = (DynamicObjectCollection)dataEntity.getValue("measure_entry");
        if (measureEntry != null && !measureEntry.isEmpty()) {
            //度量重复校验
            Set<String> measureNumbers = new HashSet(measureEntry.size());
            for (DynamicObject meaEntry : measureEntry) {
                DynamicObject measure = meaEntry.getDynamicObject("measure");
                // Calculated measures are counted for the duplicate check, but their ids are kept
                // out of dimeAndMeasureSet.
                measureNumbers.add(measure.getString("number"));
                //度量类型为2时是计算型度量
                if ("2".equals(measure.getString("measuretype"))) {
                    continue;
                }

                dimeAndMeasureSet.add((Long)measure.getPkValue());
            }

            String tip = null;
            int rowIndex = 1;
            // tip is reset for each row so one row's message never carries over to the next.
            // rowIndex advances for every row, calculated or not, so it matches the grid.
            for (DynamicObject meaEntry : measureEntry) {
                //度量类型为2时是计算型度量
                tip = null;
                DynamicObject measure = meaEntry.getDynamicObject("measure");
                if ("2".equals(measure.getString("measuretype"))) {
                    // A calculated measure refers to an aggregation dimension and a computed
                    // measure; both must be set, otherwise the empty-reference message is added.
                    DynamicObject measureCal = measure.getDynamicObject("measure");
                    DynamicObject dimensionCal = measure.getDynamicObject("dimension");
                    if (measureCal != null && dimensionCal != null) {
                        // Only non-calculated measure ids were collected, so the computed measure
                        // must be a non-calculated measure in the measure entry. For example, if
                        // the aggregation dimension is in the dimension entry but the computed
                        // measure is not in the measure entry, the first two tests fail and the
                        // third sets the tip asking to add the computed measure.
                        if (!dimeAndMeasureSet.contains((Long)measureCal.getPkValue()) && !dimeAndMeasureSet.contains((Long)dimensionCal.getPkValue())) {
                            tip = ResManager.loadKDString("聚合维度和计算度量添加到维度分录和度量分录中", "FAFAnalysisModelSaveValidator_20", "macc-faf-opplugin", new Object[0]);
                        } else if (!dimeAndMeasureSet.contains((Long)dimensionCal.getPkValue())) {
                            tip = ResManager.loadKDString("聚合维度添加到维度分录中", "FAFAnalysisModelSaveValidator_21", "macc-faf-opplugin", new Object[0]);
                        } else if (!dimeAndMeasureSet.contains((Long)measureCal.getPkValue())) {
                            tip = ResManager.loadKDString("计算度量添加到度量分录中", "FAFAnalysisModelSaveValidator_22", "macc-faf-opplugin", new Object[0]);
                        }

                        if (StringUtils.isNotEmpty(tip)) {
                            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%d行度量分录：请将该计算型度量中的%s。", "FAFAnalysisModelSaveValidator_8", "macc-faf-opplugin", new Object[0]), rowIndex, tip));
                        }
                    } else {
                        this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%d行度量分录：计算型维度的聚合维度和计算度量不能为空。", "FAFAnalysisModelSaveValidator_9", "macc-faf-opplugin", new Object[0]), rowIndex));
                    }

                }
                ++rowIndex;
            }

            if (measureNumbers.size() != measureEntry.size()) {
                addErrorMessage(dataEntity, ResManager.loadKDString("度量分录中不允许存在重复的数据。", "FAFAnalysisModelSaveValidator_19", "macc-faf-opplugin", new Object[0]));
            }
        }


        // Both type-field messages are added after the measure checks, using the row numbers
        // stored during the dimension loop.
        if (verifyPeriodType && periodIndex != null) {
            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%d行维度分录：模型必要维度“时间/期间”对应的维度必须设置类型字段为“期间类型”。", "FAFAnalysisModelSaveValidator_10", "macc-faf-opplugin", new Object[0]), periodIndex));
        }

        if (accountTypeNess && subjectIndex != null) {
            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%d行维度分录：模型必要维度“会计科目”对应的维度必须设置类型字段为“科目表”。", "FAFAnalysisModelSaveValidator_11", "macc-faf-opplugin", new Object[0]), subjectIndex));
        }

    }

    private void validateSystemSource(ExtendedDataEntity dataEntity){
        // The checker gets the model's analysis system and both entries. Each string it returns is
        // placed into the message as a dimension found in both entries.
        ModelFieldsValidator validator = new ModelFieldsValidator(dataEntity.getValue("analysis_system_id"));
        validator.setDimensionEntry(dataEntity.getDataEntity().getDynamicObjectCollection("dimension_entry"));
        validator.setMeasureEntry(dataEntity.getDataEntity().getDynamicObjectCollection("measure_entry"));

        List<String> strings = validator.validImportDimAndMeasure();
        for(String string:strings){
            this.addErrorMessage(dataEntity,
                    String.format(ResManager.loadKDString("维度“%s”不允许在同一分析模型的维度和度量中同时存在，请重新选择。",
                            "FAFAnalysisModelSaveValidator_17", "macc-faf-opplugin", new Object[0]),
                            string));
        }

    }

}
