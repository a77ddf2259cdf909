package kd.macc.faf.export;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * <pre>
 *  导出导入时的关联配置及关联数据：
 *  linkfield 为关联字段；entityname 为关联实体（"#" 表示分录，其关联配置在 entryconfigs；"$字段" 表示实体取该字段的值）；
 *  byImportKey 为同一文件中一并导入的对象（DynamicExImport 的 key），导入时按编号从已导入对象中取；
 *  number 为导出时关联数据的编号，entrydata 为分录各行的关联数据
 * </pre>
 */
public class DynamicLink implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String linkfield;
    private String entityname;
    private String byImportKey;
    private String number;
    private final List<DynamicLink> entryconfigs = new ArrayList<>();
    private final List<DynamicLink[]> entrydata = new ArrayList<>();

    public DynamicLink(String linkfield, String entityname) {
        this.linkfield = linkfield;
        this.entityname = entityname;
    }

    /**
     * 关联同一文件中一并导入的对象
     */
    public DynamicLink(String linkfield, DynamicExImport exImport) {
        this(linkfield, exImport.getEntityName());
        this.byImportKey = exImport.getKey();
    }

    public String getLinkfield() {
        return linkfield;
    }

    public String getEntityname() {
        return entityname;
    }

    public void setEntityname(String entityname) {
        this.entityname = entityname;
    }

    public String getByImportKey() {
        return byImportKey;
    }

    public void setByImportKey(String byImportKey) {
        this.byImportKey = byImportKey;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public List<DynamicLink> getEntryconfigs() {
        return entryconfigs;
    }

    public List<DynamicLink[]> getEntrydata() {
        return entrydata;
    }
}
