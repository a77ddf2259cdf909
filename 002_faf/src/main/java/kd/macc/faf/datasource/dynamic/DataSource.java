/*
 * Abstract base for data source wrappers: it holds the record it was built from and reads the
 * common fields (number, type, book type id) by fixed property names. Subclasses supply
 * getEntityNumber and may override getQFilters, which by default adds no filter.
 */
package kd.macc.faf.datasource.dynamic;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.macc.faf.datasource.IDataSource;
import kd.macc.faf.enums.DataSourceTypeEnum;

public abstract class DataSource implements IDataSource, Serializable  {

    protected static final Log logger = LogFactory.getLog(DataSource.class);

    private static final long serialVersionUID = -5544665823478290779L;
    /**
     * Every subclass setting is read from this record; it is set once, in the constructor.
     */
    private final DynamicObject dynamic;

    public DataSource(DynamicObject dynamicObject) {
        this.dynamic = dynamicObject;
    }

    public DynamicObject getDynamic() {
        return dynamic;
    }
    public abstract String getEntityNumber();

    /**
     * 编号
     */
    public String getNumber() {
        return this.getDynamic().getString("number");
    }

    public DataSourceTypeEnum getType() {
        return DataSourceTypeEnum.getEnum(this.getDynamic().getString("datasource_type"));
    }

    public Long getBookTypeId() {
        return this.getDynamic().getLong("accountbookstype_id");
    }

    public List<QFilter> getQFilters() {
        return Collections.emptyList();
    }

}
