package kd.macc.faf.olap;

import java.io.Serializable;

/**
 * OLAP 服务（BCM/EPM）元数据的公共信息
 */
public class OlapServerBaseMetaInfo implements Serializable {

    private static final long serialVersionUID = 2650916391617063561L;

    private Long id;
    private String number;
    private String name;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{id=" + id + ", number='" + number + "', name='" + name + "'}";
    }
}
