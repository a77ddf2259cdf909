/*
 * Models a composite index whose value is built from other indexes. Each row of its
 * "indexformulaargs" collection names a child index, and the children are loaded once and cached
 * by number. Both enablement and dimensions come from those children, so getChildIndexMap runs
 * before either. generatorDimensions, which the Index getters call lazily, keeps only the
 * dimensions every child shares, and an org or period only when all children agree. It then orders
 * the list with org first and period second.
 */
package kd.macc.faf.bservice.index;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.macc.faf.bservice.BusinessDynamicFactory;
import kd.macc.faf.bservice.system.Dimension;
import kd.macc.faf.datasync.BusinessDynamicObjectFactory;

public class CIndex extends Index {

	public static final String entityName = "pa_fasindex";

	private static final long serialVersionUID = -9076373851961598747L;

	private CIndex(DynamicObject dynamic) {
		super(dynamic);
	}

	/**
	 * Loads the "pa_fasindex" record for the given key or object and wraps it; the constructor is
	 * private, so instances come only through here.
	 */
	public static CIndex create(final Object object) {
		final DynamicObject dynamic = BusinessDynamicObjectFactory.loadDynamicObject(object,
				CIndex.entityName);
		return new CIndex(dynamic);
	}

	private Map<String, Index> childIndexMap;

	/**
	 * Built on the first call and reused after that. Children are keyed by their number, so if two
	 * rows point at indexes with the same number, only the later one stays in the map.
	 */
	public Map<String, Index> getChildIndexMap() {
		if (this.childIndexMap == null) {
			this.childIndexMap = new HashMap<>();
			final DynamicObjectCollection collection = this.getDynamic()
					.getDynamicObjectCollection("indexformulaargs");
			for (final DynamicObject dynamicObject : collection) {
				final Object fbasedataid_id = dynamicObject.get("fbasedataid_id");
				final Index index = BusinessDynamicFactory.createIndex(fbasedataid_id);
				this.childIndexMap.put(index.getNumber(), index);
			}
		}
		return childIndexMap;
	}
	
	
    /**
     * Enabled only if every child is enabled and this index still has both an org and a period;
     * the second part fails when the children disagree on either.
     */
    @Override
    public boolean isEnable() {
        final Map<String, Index> indexMap = this.getChildIndexMap();
        for (final Index value : indexMap.values()) {
            if (!value.isEnable()) { return false; }
        }
        return super.isEnable();
	}

	/**
	 * Example: children A and B with orgs X and Y first set org to X, then at B clear it and turn
	 * hasNeceessityOrg off, so getOrg returns null from then on; if both share period P, the
	 * period stays P. Once a flag is off, later children are no longer compared for it.
	 */
	@Override
	protected void generatorDimensions() {
	    final Map<String, Index> indexMap = this.getChildIndexMap();
	    final Collection<Index> values = indexMap.values();
	    for (final Index index : values) {
	        if (this.dimensions == null) {
	            this.dimensions = index.getDimensions();
	        }else {
	            this.dimensions.retainAll(index.getDimensions());
	        }
	        if (this.hasNeceessityOrg) {
	            if(this.org == null) {
	                this.org = index.getOrg();
	            }else if (!Objects.equals(this.org, index.getOrg())) {
	                this.hasNeceessityOrg = false;
	                this.org = null;
	            }
	        }
	        if (this.hasNecessityPeriod) {
	            if(this.period == null) {
	                this.period = index.getPeriod();
	            }else if (!Objects.equals(this.period, index.getPeriod())) {
	                this.hasNecessityPeriod = false;
	                this.period = null;
	            }
	        }
	    }
	    // org first, then period, the rest keep their order
	    this.dimensions.sort((Comparator<Dimension>) (o1, o2) -> {
            // List.sort is stable, so returning 0 for two ordinary dimensions keeps the order they
            // had after the intersection.
            if (org != null) {
                if (org.getPkValue().equals(o1.getPkValue())) {
                    return -1;
                }else if (org.getPkValue().equals(o2.getPkValue())) {
                    return 1;
                }
            }
            if (period != null) {
                if (period.getPkValue().equals(o1.getPkValue())) {
                    return -1;
                }else if (period.getPkValue().equals(o2.getPkValue())) {
                    return 1;
                }
            }
            return 0;
        });
		
	}
}
