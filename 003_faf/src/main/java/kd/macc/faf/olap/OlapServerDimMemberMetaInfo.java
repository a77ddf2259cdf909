package kd.macc.faf.olap;

/**
 * OLAP 服务（BCM/EPM）的维度成员元数据
 */
public class OlapServerDimMemberMetaInfo extends OlapServerBaseMetaInfo {

    private static final long serialVersionUID = 5072913325826397446L;

    /**
     * 存储类型（"3" 为不存储数据的成员，同步时跳过）
     */
    private String storageType;

    public String getStorageType() {
        return storageType;
    }

    public void setStorageType(String storageType) {
        this.storageType = storageType;
    }
}
