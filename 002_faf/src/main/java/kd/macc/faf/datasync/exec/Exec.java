/*
 * Step-wise executor: hasNext reports remaining work, and by default there is none.
 */
package kd.macc.faf.datasync.exec;

public interface Exec<T, R> {

    default boolean hasNext() {
        return false;
    }

    R exec(T param);
}
