/*
 * Turns one measure's consolidation mapping into API filters. The constructor reads the
 * faf_cmmeasuremapping entry rows for the measure's pk and adds one filter per row. Each filter
 * holds a dimension number, type code "10" and a single member number. The filters keep row order.
 * getMembersMap condenses them into a dimension-to-member map, which the schema uses as the key
 * that identifies this measure in pivoted data.
 */
package kd.macc.faf.datasync.exec.impl;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.macc.faf.datasync.exec.data.DataSync;
import kd.macc.faf.datasync.exec.input.bcm.BcmApiFilter;

public class BcmSyncMeasure extends DataSync {
    private static final long serialVersionUID = -8814427511421570104L;

    /**
     * Insertion order follows the mapping rows; whether two equal rows collapse depends on
     * BcmApiFilter equality.
     */
    private final Set<BcmApiFilter> filters = new LinkedHashSet<>();

    public BcmSyncMeasure(DynamicObject dynamic) {
        super(dynamic);
        QFilter qfilter = new QFilter("measure", "=", dynamic.getPkValue());
        ORM orm = ORM.create();
        try (DataSet dataSet = orm.queryDataSet("BcmSyncMeasure_new", "faf_cmmeasuremapping", "measure,entryentity.cmdimnumber,entryentity.membernumber", qfilter.toArray())) {
            for (Row row : dataSet) {
                String bcmDimesionnumber = row.getString("entryentity.cmdimnumber");
                String bcmMembernumber = row.getString("entryentity.membernumber");
                BcmApiFilter bcmApiFilter = new BcmApiFilter(bcmDimesionnumber, "10");
                bcmApiFilter.getVal().add(bcmMembernumber);
                filters.add(bcmApiFilter);
            }
        }
    }

    public Set<BcmApiFilter> getFilters() {
        return filters;
    }

    /**
     * Yields one entry per filter, so a dimension that appears in two filters is listed twice.
     */
    public List<String> getBcmDimensionNumbers(){
        return filters.stream().map(BcmApiFilter::getDim).collect(Collectors.toList());
    }

    /**
     * Keys the map by dimension number. A filter built by the constructor holds exactly one
     * member, so its value is that member. Two filters on the same dimension make Collectors.toMap
     * throw IllegalStateException.
     */
    public Map<String,String> getMembersMap(){
       return filters.stream().collect(Collectors.toMap(new Function<BcmApiFilter, String>() {
            @Override
            public String apply(BcmApiFilter bcmApiFilter) {
                return bcmApiFilter.getDim();
            }
        }, new Function<BcmApiFilter, String>() {
            @Override
            public String apply(BcmApiFilter bcmApiFilter) {
                List<String> val = bcmApiFilter.getVal();
                if (val.size() == 1) {
                    return val.get(0);
                }
                return null;
            }
        }));
    }
}
