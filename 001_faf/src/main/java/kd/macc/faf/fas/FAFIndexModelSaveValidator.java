/*
 * Checks the dimension entry rows of a single index model before it is saved. The first row must
 * be the organization dimension with source bos_org. The second row must be the period dimension,
 * either date-typed or sourced from bd_period or pa_analysisperiod. Any row whose dimension is of
 * database scene or assistant data type must name a field. Errors are collected with one-based row
 * numbers, and exceptions are converted by FAFUtils.bizExption and thrown.
 */
package kd.macc.faf.fas;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.macc.faf.common.FAFUtils;
import kd.macc.faf.enums.FAFDimensionTypeEnum;
import kd.macc.faf.fas.enums.FAFIndexModelDimensionNecessityEnum;

public class FAFIndexModelSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        try {
            // Zero or one entity is accepted, and an empty batch adds no errors; two or more raise
            // an exception that the catch below rewraps.
            if (this.dataEntities.length <= 1) {
                for (ExtendedDataEntity dataEntity : this.dataEntities) {
                    validate(dataEntity);
                }
            } else {
                throw new KDBizException("not support save multi object.");
            }
        } catch (Exception exception){
            throw FAFUtils.bizExption(exception);
        }
    }

    private void validate(ExtendedDataEntity dataEntity) {
        DynamicObjectCollection dimensionEntry = dataEntity.getDataEntity().getDynamicObjectCollection("dimensionentry");
        for(int i = 0; i < dimensionEntry.size(); ++i){
            DynamicObject entry = (DynamicObject) dimensionEntry.get(i);
            DynamicObject dimension = entry.getDynamicObject("dimension");
            // A row without a dimension gets only this error and skips every other check; for
            // example, index i = 2 is reported as row 3.
            if(dimension == null){
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("维度分录，第%d行请选择维度。","FAFIndexModelSaveValidator_0",
                        "macc-faf-opplugin",new Object[0]), i+1));
            } else {
                // The first two rows are reserved for the required dimensions; the necessity enum
                // is checked against the entry, then the bound dimension's source number.
                if(i == 0){
                    if(FAFIndexModelDimensionNecessityEnum.ORG.eq(entry)){
                        if(!Objects.equals(dimension.getString("dimensionsource.number"), "bos_org")){
                            addErrorMessage(dataEntity, ResManager.loadKDString("指标模型必要维度“组织”对应的维度所绑定的维度来源必须是业务单元，请重新选择。","FAFIndexModelSaveValidator_1",
                                    "macc-faf-opplugin",new Object[0]));
                        }
                    } else {
                        addErrorMessage(dataEntity, "dimension entry set erro.");
                    }
                }
                if(i == 1){
                    if(FAFIndexModelDimensionNecessityEnum.PERIOD.eq(entry)){
                        String dimensionsourceNumber = dimension.getString("dimensionsource.number");
                        String dimensionType = dimension.getString("dimensiontype");
                        // The period row passes if any one condition holds: a date-type dimension,
                        // a bd_period source, or a pa_analysisperiod source.
                        if( !FAFDimensionTypeEnum.DATE.eq(dimensionType)
                            && !Objects.equals("bd_period", dimensionsourceNumber)
                            && !Objects.equals("pa_analysisperiod", dimensionsourceNumber)
                        ){
                            addErrorMessage(dataEntity, ResManager.loadKDString("指标模型必要维度“时间/期间”对应的维度所绑定的维度不合法，请重新选择。","FAFIndexModelSaveValidator_2",
                                    "macc-faf-opplugin",new Object[0]));
                        }
                    } else {
                        addErrorMessage(dataEntity, "dimension entry set erro.");
                    }
                }

                // This check applies to every row with a dimension, including the first two after
                // their required-dimension checks.
                if(FAFDimensionTypeEnum.DATABASE.eqScene(dimension) || FAFDimensionTypeEnum.ASSISTANTDATA.eq(dimension)){
                    String fieldNumber = entry.getString("fieldnumber");
                    if(StringUtils.isBlank(fieldNumber)){
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("维度分录，第%d行请选择字段。","FAFIndexModelSaveValidator_3",
                                "macc-faf-opplugin",new Object[0]), i+1));
                    }
                }
            }
        }
    }
}
