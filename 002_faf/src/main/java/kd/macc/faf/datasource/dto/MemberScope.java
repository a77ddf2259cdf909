package kd.macc.faf.datasource.dto;

import java.io.Serializable;

/**
 * 维度成员及其取值范围（范围编码见 BCMMemberScopeEnum）
 */
public class MemberScope implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String parent;
    private String number;
    private String name;
    private String scope;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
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

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }
}
