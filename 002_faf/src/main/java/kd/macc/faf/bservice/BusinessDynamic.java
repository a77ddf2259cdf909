/*
 * Wraps a DynamicObject, or only a number when built without one, and identifies the record by
 * that number. The number comes from the entity's number property for base data, from the bill
 * number for bills, and from the primary key otherwise. equals and hashCode use only the number.
 * getDynamic and getName throw when only a number was given, while getPkValue falls back to 0L.
 */
package kd.macc.faf.bservice;

import java.io.Serializable;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.exception.KDBizException;
import kd.macc.faf.common.FAFUtils;

public class BusinessDynamic implements Serializable {
    private static final long serialVersionUID = -2534380201026712153L;
    protected final DynamicObject dynamic;
    protected String number;

    public BusinessDynamic(String number) {
        this.dynamic = null;
        this.number = number;
    }


    /**
     * Base data reads its number property and bills read their bill-number field; any other entity
     * uses the primary key as text, e.g. pk 1001 gives number "1001".
     */
    public BusinessDynamic(DynamicObject dynamic) {
        if (dynamic == null)
            throw new KDBizException(this.getClass().getSimpleName() + " constructor params is null");
        this.dynamic = dynamic;

        IDataEntityType dataEntityType = dynamic.getDataEntityType();
        if (dataEntityType instanceof BasedataEntityType) {
            number = dynamic.getString(((BasedataEntityType) dataEntityType).getNumberProperty());
        } else if (dataEntityType instanceof BillEntityType) {
            number = dynamic.getString(((BillEntityType) dataEntityType).getBillNo());
        } else {
            number = String.valueOf(dynamic.getPkValue());
        }
    }

    public void setNumber(String number) {
        this.number = number;
    }

    @Override
    public boolean equals(Object o) {
        // Two instances of the same class with equal numbers are equal even when they wrap
        // different objects or none. setNumber changes the hash, so it should not be called while
        // the instance is a key in a hash set or map.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BusinessDynamic dataSync = (BusinessDynamic) o;
        return Objects.equals(this.number, dataSync.number);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.number);
    }

    public String getNumber() {
        return this.number;
    }

    public String getName() {
        return getDynamic().getString("name");
    }

    public DynamicObject getDynamic() {
        if (dynamic == null)
            throw new KDBizException("dynamic not init.");
        return dynamic;
    }

    public Object getPkValue() {
        if (dynamic == null) {
            // Number-only instances report 0L here instead of throwing as getDynamic does.
            return 0L;
        }
        return dynamic.getPkValue();
    }

    public <T> T getID() {
        // Passes the primary key through FAFUtils.cast and returns it as the caller's target type;
        // the cast to T is unchecked, so a mismatched type surfaces as a ClassCastException where
        // the result is used.
        return (T) FAFUtils.cast(getPkValue());
    }
}
