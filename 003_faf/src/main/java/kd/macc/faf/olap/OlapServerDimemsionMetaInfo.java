package kd.macc.faf.olap;

/**
 * OLAP 服务（BCM/EPM）的维度元数据
 */
public class OlapServerDimemsionMetaInfo extends OlapServerBaseMetaInfo {

    private static final long serialVersionUID = -6390327016526040151L;

    /**
     * 维度成员所在实体
     */
    private String memberEntityNumber;

    public String getMemberEntityNumber() {
        return memberEntityNumber;
    }

    public void setMemberEntityNumber(String memberEntityNumber) {
        this.memberEntityNumber = memberEntityNumber;
    }
}
