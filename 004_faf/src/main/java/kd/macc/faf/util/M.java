package kd.macc.faf.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Short builders of collections. */
public final class M {

    private M() {
    }

    /** A mutable list of the given values, typed as a list of objects. */
    public static List<Object> objectArraylist(Object... values) {
        return new ArrayList<>(Arrays.asList(values));
    }
}
