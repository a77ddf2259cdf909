/*
 * Describes the table an index reads from: its entity, dimensions, measures and its org and period
 * fields. Many defaults throw KDBizException, so an implementation must override each one its
 * callers reach. The derived helpers build key sets, field lists and dimension filters from
 * getDimensions and getMeasures.
 */
package kd.macc.faf.bservice.index;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.macc.faf.bservice.BusinessDynamic;
import kd.macc.faf.bservice.system.Dimension;
import kd.macc.faf.bservice.system.Measure;

public interface IndexSourceModel {

    public String getModelType();

    /**
     * Casts the primary key, which defaults to 0L; getID therefore gives 0 unless getPkValue is
     * overridden, and throws ClassCastException if getPkValue returns a non-Long.
     */
    public default Long getID() {
        return (Long) getPkValue();
    }

    public default Object getPkValue() {
        return 0L;
    }

    public default String getEntitynumber() {
        throw new KDBizException("not Override getEntitynumber.");
    }

    /**
     * EIndex.isEnable passes this result through, so a model that keeps this default is never
     * enabled.
     */
    public default boolean exsitTable() {
        return false;
    }

    public default Set<Object> getDimensionPkIds() {
        return this.getDimensions().stream().map(BusinessDynamic::getPkValue).collect(Collectors.toSet());
    }

    public default Set<Object> getMeasurePkIds() {
        return this.getMeasures().stream().map(BusinessDynamic::getPkValue).collect(Collectors.toSet());
    }

    public default List<Dimension> getDimensions() {
        throw new KDBizException("not Override getDimensions.");
    }

    public default List<Measure> getMeasures() {
        throw new KDBizException("not Override getMeasures.");
    }

    /**
     * Dimension numbers come first in list order, then measure numbers; calculated measures are
     * added only when containCalcMeasure is true, and a repeated number is kept once. Example:
     * dimensions org and period with measures amt and rate (calculated) give org, period, amt when
     * the flag is false.
     */
    public default Set<String> getAllFields(final boolean containCalcMeasure) {
        final List<Dimension> dimensions = this.getDimensions();
        final Set<String> set = new LinkedHashSet<>(dimensions.size());
        for (final Dimension dimension : dimensions) {
            set.add(dimension.getNumber());
        }
        final List<Measure> measures = this.getMeasures();
        for (final Measure measure : measures) {
            if (!measure.isCalc()) {
                set.add(measure.getNumber());
            }else{
                if (containCalcMeasure) {
                    set.add(measure.getNumber());
                }
            }
        }
        return set;
    }

    public default Dimension getOrgField() {
        throw new KDBizException("not Override getOrgField.");
    }

    public default Dimension getPeriodField() {
        throw new KDBizException("not Override getPeriodField.");

    }

    /**
     * A dotted key loses its last segment first, so "org.number" looks up "org" and "a.b.c" looks
     * up "a.b". The first dimension with that number supplies its origin filter, and null means no
     * dimension matched.
     */
    public default QFilter getDimensionQFilter(String fieldKey) {
        if (fieldKey.contains(".")) {
            fieldKey = fieldKey.substring(0, fieldKey.lastIndexOf('.'));
        }
        final List<Dimension> dimensions = this.getDimensions();
        for (final Dimension dimension : dimensions) {
            if (Objects.equals(dimension.getNumber(), fieldKey)) {
                return dimension.getOriginQFilter(true);
            }
        }
        return null;
    }

}
