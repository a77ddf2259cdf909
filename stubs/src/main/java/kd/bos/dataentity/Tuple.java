// Stand-in for the Kingdee Cosmic platform's Tuple: a pair.
package kd.bos.dataentity;

import java.util.Objects;

public class Tuple<T1, T2> {

    public T1 item1;
    public T2 item2;

    public Tuple(T1 item1, T2 item2) {
        this.item1 = item1;
        this.item2 = item2;
    }

    public static <T1, T2> Tuple<T1, T2> create(T1 item1, T2 item2) {
        return new Tuple<>(item1, item2);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Tuple && Objects.equals(item1, ((Tuple<?, ?>) o).item1) && Objects.equals(item2, ((Tuple<?, ?>) o).item2);
    }

    @Override
    public int hashCode() {
        return Objects.hash(item1, item2);
    }

    @Override
    public String toString() {
        return "(" + item1 + ", " + item2 + ")";
    }
}
