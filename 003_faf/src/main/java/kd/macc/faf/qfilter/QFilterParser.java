/*
 * Turns a FilterCondition into a QFilter for the entity held by an EntityTypeWrapper, using the
 * platform FilterBuilder.
 */
package kd.macc.faf.qfilter;

import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;

public class QFilterParser {

    private static final Log logger = LogFactory.getLog(QFilterParser.class);

    private final EntityTypeWrapper entityTypeWrapper;

    public QFilterParser(EntityTypeWrapper entityTypeWrapper) {
        this.entityTypeWrapper = entityTypeWrapper;
    }

    public QFilter parse(FilterCondition filterCondition) {
        // Null is returned both for unusable input and, after logging, for a build failure, so
        // callers cannot tell the two apart and must handle null.
        if (entityTypeWrapper == null
                || !entityTypeWrapper.isEntityTypeValid()
                || filterCondition == null) {
            return null;
        }
        try {
            FilterBuilder filterBuilder = new FilterBuilder(entityTypeWrapper.getEntityType(), filterCondition);
            filterBuilder.buildFilter(false);
            return filterBuilder.getQFilter();
        } catch (Exception e) {
            logger.error("buildFilter error", e);
        }
        return null;
    }

}
