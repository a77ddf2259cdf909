package kd.macc.faf.model.impl;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 基础数据模型：主键、编码、名称
 *
 * @param <K> 主键类型
 * @param <N> 编码类型
 * @param <M> 名称类型
 */
public class IDataBaseModel<K, N, M> implements Serializable {

    private static final long serialVersionUID = 4618302279417531934L;

    protected K id;
    protected N number;
    protected M name;

    /**
     * 从数据包装载主键、编码和名称（数据包没有编码/名称时保持为空）
     *
     * @param sourceDynamicObject 数据包
     */
    @SuppressWarnings("unchecked")
    public void loadFromDynamicObject(DynamicObject sourceDynamicObject) {
        this.id = (K) sourceDynamicObject.getPkValue();
        if (sourceDynamicObject.containsProperty("number")) {
            this.number = (N) sourceDynamicObject.getString("number");
        }
        if (sourceDynamicObject.containsProperty("name")) {
            this.name = (M) sourceDynamicObject.getString("name");
        }
    }

    public K getId() {
        return id;
    }

    public void setId(K id) {
        this.id = id;
    }

    public N getNumber() {
        return number;
    }

    public void setNumber(N number) {
        this.number = number;
    }

    public M getName() {
        return name;
    }

    public void setName(M name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{id=" + id + ", number=" + number + ", name=" + name + '}';
    }
}
