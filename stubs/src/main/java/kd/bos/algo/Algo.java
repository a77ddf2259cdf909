// Stand-in for the Kingdee Cosmic platform's Algo: makes DataSets from inputs or rows, keeps cached DataSets by id and
// closes the DataSets a thread left open.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.MemoryDataSet;
import kd.bos.algo.engine.Inputs;
import kd.bos.algo.engine.Table;
import kd.bos.algo.env.Environment;

public class Algo implements Environment {

    private static final Map<String, CachedDataSet> CACHE = new ConcurrentHashMap<>();
    private static final ThreadLocal<Set<AbstractDataSet>> OPEN =
            ThreadLocal.withInitial(() -> Collections.newSetFromMap(new WeakHashMap<>()));

    protected Algo() {
    }

    /** An Algo; the key only names the caller's work. */
    public static Algo create(String algoKey) {
        return new Algo();
    }

    /** The rows of all the inputs, one after another (the first input's RowMeta). */
    public DataSet createDataSet(Input[] inputs) {
        Table t = Inputs.read(inputs);
        return new MemoryDataSet(t.meta(), t.rows());
    }

    public DataSet createDataSet(Input input) {
        return createDataSet(new Input[] {input});
    }

    public DataSet createDataSet(Iterator<Object[]> rows, RowMeta rowMeta) {
        List<Object[]> list = new ArrayList<>();
        rows.forEachRemaining(list::add);
        return new MemoryDataSet(rowMeta, list);
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }

    /** The cached DataSet under the id; an error when it is not there or its time is up. */
    public static CachedDataSet getCacheDataSet(String cacheId) {
        CachedDataSet cached = cacheId == null ? null : CACHE.get(cacheId);
        if (cached != null && cached.isExpired()) {
            CACHE.remove(cacheId);
            cached = null;
        }
        if (cached == null) {
            throw new AlgoException("cached DataSet " + cacheId + " not found or expired");
        }
        return cached;
    }

    public static void removeCacheDataSet(String cacheId) {
        if (cacheId != null) {
            CACHE.remove(cacheId);
        }
    }

    /** Closes every DataSet this thread made and has not closed. */
    public static void closeAllDataSet() {
        for (AbstractDataSet dataSet : new ArrayList<>(OPEN.get())) {
            dataSet.close();
        }
        OPEN.get().clear();
    }

    public static CachedDataSet putCache(CachedDataSet cached) {
        CACHE.put(cached.getCacheId(), cached);
        return cached;
    }

    public static void register(AbstractDataSet dataSet) {
        OPEN.get().add(dataSet);
    }

    public static void unregister(AbstractDataSet dataSet) {
        OPEN.get().remove(dataSet);
    }
}
