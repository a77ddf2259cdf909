// Stand-in for the Kingdee Cosmic platform's QingFieldType: the data type of a field offered to Qing (light analysis),
// known to Qing by its number.
package kd.bos.entity.qing;

public enum QingFieldType {
    String(1),
    Int(2),
    Number(3),
    Date(4),
    DateTime(5),
    Boolean(6);

    private final int number;

    QingFieldType(int number) {
        this.number = number;
    }

    public int toNumber() {
        return number;
    }
}
