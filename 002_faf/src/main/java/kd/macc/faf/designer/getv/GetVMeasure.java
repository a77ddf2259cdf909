/*
 * Wraps a pa_measure record, given directly or loaded by key from the cache, as a decimal measure.
 * createField yields an algo Field and createReportColumn a decimal report column, both keyed by
 * the measure's number.
 */
package kd.macc.faf.designer.getv;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.DecimalReportColumn;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 取数-度量
 */
public class GetVMeasure {

    private final DynamicObject dynamic;
    private final DataType dataType;

    private GetVMeasure(DynamicObject dynamic) {
        this.dynamic = dynamic;
        // Every measure is treated as decimal, whatever the record holds.
        this.dataType = DataType.BigDecimalType;
    }

    public static GetVMeasure create(Object obj) {
        if (obj instanceof DynamicObject) {
            return new GetVMeasure((DynamicObject) obj);
        }
        // Any non-record argument is used as a primary key for the pa_measure cache.
        return new GetVMeasure(BusinessDataServiceHelper.loadSingleFromCache(obj, "pa_measure"));
    }

    public String getNumber() {
        return dynamic.getString("number");
    }

    public String getName() {
        return dynamic.getString("name");
    }

    public DataType getDataType() {
        return this.dataType;
    }

    public Field createField() {
        return new Field(getNumber(), getDataType());
    }

    public AbstractReportColumn createReportColumn() {
        DecimalReportColumn reportColumn = new DecimalReportColumn();
        reportColumn.setFieldKey(getNumber());
        reportColumn.setCaption(new LocaleString(getName()));
        reportColumn.setFieldType("decimal");
        reportColumn.setNoDisplayScaleZero(false);
        // Zero values are shown and the scale is fixed at ten decimal places.
        reportColumn.setZeroShow(true);
        reportColumn.setScale(10);
        return reportColumn;
    }
}
