// Stand-in for the Kingdee Cosmic platform's RefBillProp: a reference field to rows of a bill.
package kd.bos.entity.property;

public class RefBillProp extends BasedataProp {

    /** The referenced bill entity. */
    public String getBillEntityId() {
        return getBaseEntityId();
    }
}
