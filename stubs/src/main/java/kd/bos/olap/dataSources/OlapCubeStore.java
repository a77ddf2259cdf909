// Stand-in for the Kingdee Cosmic OLAP server's catalog: the cubes it serves, by catalog name, in memory.
package kd.bos.olap.dataSources;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class OlapCubeStore {

    private static final Map<String, MemoryCube> CUBES = new ConcurrentHashMap<>();

    private OlapCubeStore() {
    }

    /** Creates (or replaces) the cube of a catalog. */
    public static MemoryCube createCube(String catalog, List<String> dimensions, List<String> measures) {
        MemoryCube cube = new MemoryCube(catalog, dimensions, measures);
        CUBES.put(catalog, cube);
        return cube;
    }

    public static MemoryCube getCube(String catalog) {
        return CUBES.get(catalog);
    }

    public static void clear() {
        CUBES.clear();
    }
}
