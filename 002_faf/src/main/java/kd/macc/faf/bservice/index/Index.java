/*
 * Base index that holds an org dimension, a period dimension and a dimension list, which
 * subclasses fill lazily through generatorDimensions; each getter runs that hook while its own
 * value is still null.
 */
package kd.macc.faf.bservice.index;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.faf.bservice.BusinessDynamic;
import kd.macc.faf.bservice.system.Dimension;

public class Index extends BusinessDynamic {

    private static final long serialVersionUID = 7081081519159175495L;

    public Index(DynamicObject dynamic) {
        super(dynamic);
    }
    
    /**
     * Enabled only when both org and period resolve to non-null values.
     */
    public boolean isEnable() {
        return this.getOrg() != null && this.getPeriod() != null;
    }
    
    protected Dimension org;
    protected Dimension period;
    protected List<Dimension> dimensions;
    
    /**
     * Turned off when an index cannot have a single org or period; the matching getter then
     * returns null without running the hook.
     */
    protected boolean hasNeceessityOrg = true;
    protected boolean hasNecessityPeriod = true;
    
    
    public Dimension getOrg() {
        if (!hasNeceessityOrg) {
            return null;
        }
        if (this.org == null) {
            this.generatorDimensions();
        }
        return this.org;
    }
    
    
    public Dimension getPeriod() {
        if(!hasNecessityPeriod) {
            return null;
        }
        if (this.period == null) {
            this.generatorDimensions();
        }
        return this.period;
    }
    
    public List<Dimension> getDimensions() {
        if (this.dimensions == null) {
            this.generatorDimensions();
        }
        return this.dimensions;
    }
    
    /**
     * Does nothing here, so a plain Index reports a null org, period and dimension list and is
     * never enabled.
     */
    protected void generatorDimensions() {};
    
    
}
