/*
 * Models a base index that reads directly from a source model instead of combining other indexes.
 * The model is built lazily from the record and drives enablement, the org and period fields and
 * the dimension list. The BusinessCRCondition is built from the model's entity number and the
 * record's "dimensioncondition_tag".
 */
package kd.macc.faf.bservice.index;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.LogFactory;
import kd.macc.faf.bservice.BusinessCRCondition;
import kd.macc.faf.bservice.BusinessDynamicFactory;
import kd.macc.faf.bservice.system.Dimension;
import kd.macc.faf.datasync.BusinessDynamicObjectFactory;

public class EIndex extends Index {

	public static final String entityName = "pa_fasindex";

	private static final long serialVersionUID = 7367936154659874367L;

	private EIndex(DynamicObject dynamic) {
		super(dynamic);
	}

	public static EIndex create(final Object object) {
		final DynamicObject dynamic = BusinessDynamicObjectFactory.loadDynamicObject(object,
				EIndex.entityName);
		return new EIndex(dynamic);
	}

    /**
     * False when the model cannot be built; otherwise it depends on the model reporting that its
     * table exists, which the interface default answers with false.
     */
    @Override
    public boolean isEnable() {
        IndexSourceModel model  = this.getModel();
        if (model == null) {
            return false;
        }
        return model.exsitTable();
    }
    
	private IndexSourceModel sourceModel;

	/**
	 * A failed build is logged with the index number and returns null without caching anything, so
	 * each later call tries the factory again.
	 */
	public IndexSourceModel getModel() {
		if (this.sourceModel == null) {
		    try {
		        this.sourceModel = BusinessDynamicFactory
	                    .createIndexSourceModelByIndex(this.getDynamic());
		    }catch (Exception ex) {
		        LogFactory.getLog(EIndex.class).error("faf.exception, base index'model is null."+this.getNumber(),ex);
		        return null;
            }
		}
		return this.sourceModel;
	}

    /**
     * Unlike the base class, org and period come straight from the model's fields and are cached
     * on first read, without checking hasNeceessityOrg or hasNecessityPeriod.
     */
    @Override
    public Dimension getOrg() {
        if (org == null) {
            this.org = getModel().getOrgField();
        }
        return this.org;
    }
    
    @Override
    public Dimension getPeriod() {
        if (period == null) {
            this.period = getModel().getPeriodField();
        }
        return this.period;
    }
    
    /**
     * Not cached: each call asks the model again.
     */
    @Override
    public List<Dimension> getDimensions() {
        return getModel().getDimensions();
    }
    
    /**
     * Returns a single-entry map from the record's "qingindexnumberv" value to the prefixed index
     * number; for example, prefix "p_" and number "I01" give the value "p_I01".
     */
    public Map<String, String> getQingIndex(String prefix) {
        return Collections.singletonMap(this.getDynamic().getString("qingindexnumberv"), prefix + this.getNumber());
    }
    
    private BusinessCRCondition crCondition;
    public BusinessCRCondition getCRCondition() {
        if (this.crCondition == null) {
            crCondition = new BusinessCRCondition(this.getModel().getEntitynumber(),
                    this.getDynamic().getString("dimensioncondition_tag"));
        }
        return crCondition;
    }

    public Map<String, Object> parseParams(final IndexCalcParam param) {
        Map<String, Object> map = new HashMap<>();

        return map;
    }

}
