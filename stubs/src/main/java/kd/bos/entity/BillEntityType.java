// Stand-in for the Kingdee Cosmic platform's BillEntityType: the type of a bill, which names its bill-number field.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {

    private String billNo = "billno";

    public BillEntityType() {
    }

    public BillEntityType(String name) {
        super(name);
    }

    /** The field holding a bill's number. */
    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }
}
