// Stand-in for the Kingdee Cosmic platform's algo OrmInput: the rows an entity query gives (select list with aliases,
// filters), read from the in-memory store through QueryServiceHelper.queryDataSet.
package kd.bos.algo.input;

import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class OrmInput implements Input {

    private static final long serialVersionUID = 1L;

    private final String algoKey;
    private final String entityName;
    private final String selectFields;
    private final QFilter[] filters;
    private RowMeta rowMeta;

    public OrmInput(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        this(algoKey, entityName, selectFields, filters, null);
    }

    /** With the RowMeta the rows are to have (their values are brought to its types); else the query's own. */
    public OrmInput(String algoKey, String entityName, String selectFields, QFilter[] filters, RowMeta rowMeta) {
        this.algoKey = algoKey;
        this.entityName = entityName;
        this.selectFields = selectFields;
        this.filters = filters;
        this.rowMeta = rowMeta;
    }

    public String getAlgoKey() {
        return algoKey;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getSelectFields() {
        return selectFields;
    }

    public QFilter[] getFilters() {
        return filters;
    }

    public RowMeta getRowMeta() {
        if (rowMeta == null) {
            rowMeta = ORM.create().createRowMeta(entityName, selectFields);
        }
        return rowMeta;
    }
}
