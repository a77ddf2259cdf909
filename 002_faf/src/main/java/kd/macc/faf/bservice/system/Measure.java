/*
 * Wraps one pa_measure record, obtained through the factory, with a fixed BigDecimal data type,
 * equality by primary key, and a test for calculated measures.
 */
package kd.macc.faf.bservice.system;

import java.util.Objects;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.faf.bservice.BusinessDynamic;
import kd.macc.faf.datasync.BusinessDynamicObjectFactory;

/**
 * 度量
 */

public class Measure extends BusinessDynamic {
    public static final String entityName = "pa_measure";
    private static final long serialVersionUID = -1826561803673506826L;
    private final DataType dataType = DataType.BigDecimalType;

    private Measure(DynamicObject dynamic) {
        super(dynamic);
    }

    public static Measure create(Object object) {
        DynamicObject dynamic = BusinessDynamicObjectFactory.loadDynamicObject(object, Measure.entityName);
        return new Measure(dynamic);
    }

    public DataType getDataType() {
        return this.dataType;
    }

    @Override
    public boolean equals(Object o) {
        // Equal only for the exact same class with equal primary keys, including two null keys.
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        BusinessDynamic dataSync = (BusinessDynamic) o;
        return Objects.equals(this.getPkValue(), dataSync.getPkValue());
    }

    /**
     * True only when measuretype holds the code "2"; any other value, or a missing one, gives
     * false.
     */
    public boolean isCalc() {
        return Objects.equals("2", this.getDynamic().getString("measuretype"));
    }
}
