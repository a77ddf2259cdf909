package kd.macc.faf.model.impl;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

/**
 * 可序列化的键值对
 *
 * @param <K> 键
 * @param <V> 值
 */
public class IDataMapEntry<K, V> implements Map.Entry<K, V>, Serializable {

    private static final long serialVersionUID = -3270564013574217723L;

    private final K key;
    private V value;

    public IDataMapEntry(K key, V value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public K getKey() {
        return key;
    }

    @Override
    public V getValue() {
        return value;
    }

    @Override
    public V setValue(V value) {
        V old = this.value;
        this.value = value;
        return old;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Map.Entry)) {
            return false;
        }
        Map.Entry<?, ?> other = (Map.Entry<?, ?>) o;
        return Objects.equals(key, other.getKey()) && Objects.equals(value, other.getValue());
    }

    @Override
    public int hashCode() {
        // 与 Map.Entry 约定一致
        return Objects.hashCode(key) ^ Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
