/*
 * Describes one join step between a left bill field and a right bill field. It builds each side's
 * join column name as bill_field; for example, bill a and field b give a_b. JoinTableServiceImpl
 * passes these names to leftJoin().on and groupBy.
 */
package kd.macc.faf.bservice.getv.join;

public class JoinTableOnLeftToRight {
    private String leftbill;
    private String leftfieldv;
    private String rightbill;
    private String rightfieldv;

    public String getLeftbill() {
        return leftbill;
    }

    public void setLeftbill(String leftbill) {
        this.leftbill = leftbill;
    }

    public String getLeftfieldv() {
        return leftfieldv;
    }

    public void setLeftfieldv(String leftfieldv) {
        this.leftfieldv = leftfieldv;
    }

    public String buildLeftOn(){
        return String.format("%s_%s",this.leftbill,this.leftfieldv);
    }

    public String getRightbill() {
        return rightbill;
    }

    public void setRightbill(String rightbill) {
        this.rightbill = rightbill;
    }

    public String buildRightOn(){
        return String.format("%s_%s",this.rightbill,this.rightfieldv);
    }

    public String getRightfieldv() {
        return rightfieldv;
    }

    public void setRightfieldv(String rightfieldv) {
        this.rightfieldv = rightfieldv;
    }
}
