// Stand-in for the Kingdee Cosmic platform's algo Tuple2: a pair.
package kd.bos.algo.util;

import java.util.Objects;

public class Tuple2<T1, T2> {

    public T1 t1;
    public T2 t2;

    public Tuple2(T1 t1, T2 t2) {
        this.t1 = t1;
        this.t2 = t2;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Tuple2 && Objects.equals(t1, ((Tuple2<?, ?>) o).t1) && Objects.equals(t2, ((Tuple2<?, ?>) o).t2);
    }

    @Override
    public int hashCode() {
        return Objects.hash(t1, t2);
    }
}
