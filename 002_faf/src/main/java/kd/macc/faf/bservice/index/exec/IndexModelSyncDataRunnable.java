/*
 * Rebuilds the stored values of an index model for a set of orgs and periods. It first deletes the
 * matching rows in the model's table. Then, for every index entry and every schema, it runs that
 * index's calculator and inserts the resulting rows through a generated-ID output. Params and
 * schemas must be set before run, because their getters throw when they are missing. A calculator
 * is committed only after its rows are written, and the result is reported to the callback as
 * finish or fail.
 */
package kd.macc.faf.bservice.index.exec;

import java.time.LocalDate;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algox.DataSetX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.faf.algox.XDbCustomizedGenerateIDOutput;
import kd.macc.faf.algox.XSQLBuilder;
import kd.macc.faf.algox.XSQLBuilderType;
import kd.macc.faf.bservice.BusinessDynamicFactory;
import kd.macc.faf.bservice.index.IndexCalcParam;
import kd.macc.faf.bservice.index.IndexCalculator;
import kd.macc.faf.bservice.index.IndexModelSyncDataExecParams;
import kd.macc.faf.bservice.index.IndexValueLink;
import kd.macc.faf.bservice.system.Dimension;
import kd.macc.faf.designer.model.IndexModelBusinessDynamic;
import kd.macc.faf.fas.dto.FAFDateRange;
import kd.macc.faf.fas.enums.IndexModelPeriodType;

public class IndexModelSyncDataRunnable implements Runnable {

    private static final Log logger = LogFactory.getLog(IndexModelSyncDataRunnable.class);

    private final IndexModelBusinessDynamic indexmodel;
    private List<IndexModelSchemaBusinessDynamic> schemas;
    private IIndexModelSyncDataCallBack callBack;
    private IndexModelSyncDataExecParams params;

    public IndexModelSyncDataRunnable(IndexModelBusinessDynamic model, String requestId) {
        indexmodel = model;
    }

    /**
     * Deleting comes before any calculation so the inserted rows replace the earlier values for
     * the same orgs and periods. Any exception, including those thrown by the getters, is logged
     * and passed to onFail instead of propagating.
     */
    public void run() {
        try {
            indexmodel.validToUse();
            this.clearOldData();
            DynamicObjectCollection indexEntry = indexmodel.getIndexEntry();
            for (DynamicObject dynamicObject : indexEntry) {
                Object indexPk = dynamicObject.getDynamicObject("index").getPkValue();
                // getSchemas is called inside the loop, so an empty index entry collection reaches
                // onFinish without checking the schemas.
                for (IndexModelSchemaBusinessDynamic schema : this.getSchemas()) {
                    syncData(indexPk, dynamicObject.getString("valuetype"), schema);
                }
            }
            this.onFinish();
        } catch (Exception ex) {
            logger.error("faf.indexmodel", ex);
            this.onFail(ex);
        }
    }

    private void clearOldData() {
        IndexModelSyncDataExecParams params = this.getParams();
        // The table name is the model's table view number prefixed with t_, and each column name
        // is a field number prefixed with f.
        XSQLBuilder xsqlBuilder = new XSQLBuilder("t_" + indexmodel.getTableNumberView(), XSQLBuilderType.DELETE);
        xsqlBuilder.in("f" + indexmodel.getOrgField().getNumber(), DataType.LongType, params.getOrgList());
        if (IndexModelPeriodType.DATE.eq(params.getPeriodType())) {
            FAFDateRange dateRange = new FAFDateRange(params.getStartDate(), params.getEndDate());
            LocalDate startDate = dateRange.getStartLocalDate();
            LocalDate endDate = dateRange.getEndLocalDate();
            // The upper bound is pushed one day past the end date, so timestamps later than
            // midnight on the last day are still covered.
            xsqlBuilder.betweenAnd("f" + indexmodel.getPeriodField().getNumber(), DataType.TimestampType).params(startDate, endDate.plusDays(1));
        } else {
            xsqlBuilder.in("f" + indexmodel.getPeriodField().getNumber(), DataType.LongType, params.getPeriodList());
        }
        DB.execute(DBRoute.of("fias"), xsqlBuilder.toDeleteSQL(), xsqlBuilder.getParams());
    }

    private void syncData(Object indexPkId, String valueType, IndexModelSchemaBusinessDynamic schema) {
        IndexCalculator indexCalculator = BusinessDynamicFactory.createIndexCalculator(indexPkId);
        // The schema turns the shared exec params into a calculation parameter, and the entry's
        // value type becomes its comparison type.
        IndexCalcParam indexCalcParam = schema.buildIndexCalcParam(this.getParams());
        indexCalcParam.setComparisonType(valueType);
        Object data = indexCalculator.execute(indexCalcParam);
        // The calculator may return a local DataSet, a distributed DataSetX or something else, and
        // each dataset kind has its own writer.
        if (data instanceof DataSet) {
            this.inputDataSet(indexCalculator.getPkValue(), (DataSet) data);
        } else if (data instanceof DataSetX) {
            this.inputDataSetX(indexCalculator.getPkValue(), (DataSetX) data);
        } else {
            // Any other result returns before commit, so nothing is written and the calculator is
            // not committed.
            return;
        }
        // Reached even when a writer returned early because the model has no value links for this
        // index.
        indexCalculator.commit();
    }

    private void inputDataSetX(Object pkValue, DataSetX dataSetX) {
        List<Dimension> dimensionList = indexmodel.getDimensions();
        List<IndexValueLink> valueLinks = indexmodel.getIndexValueLinkList(pkValue);
        // An empty link list logs an error and writes nothing for this index.
        if (valueLinks.isEmpty()) {
            logger.error("faf.indexmodel.syncdata valueLinks isEmpty.");
            return;
        }
        // Each calculated row is mapped through the model's dimensions and value links. The insert
        // SQL is then built from the mapped row meta, so its columns match the rows being written.
        dataSetX = dataSetX.flatMap(new IndexModelFlatMapFunction(dataSetX.getRowMeta(), dimensionList, valueLinks));
        XSQLBuilder xsqlBuilder = indexmodel.buildInsertSQL(dataSetX.getRowMeta());
        XDbCustomizedGenerateIDOutput output = new XDbCustomizedGenerateIDOutput(xsqlBuilder);
        dataSetX.output(output);
    }

    private void inputDataSet(Object pkValue, DataSet dataSet) {
        List<Dimension> dimensionList = indexmodel.getDimensions();
        List<IndexValueLink> valueLinks = indexmodel.getIndexValueLinkList(pkValue);
        if (valueLinks.isEmpty()) {
            logger.error("faf.indexmodel.syncdata valueLinks isEmpty.");
            return;
        }
        // The local path groups rows with reduceGroup rather than flatMap, using the same
        // dimensions and value links.
        DataSet reduced = dataSet.reduceGroup(new IndexModelAlgoFlatMapFunction(dataSet.getRowMeta(), dimensionList, valueLinks));
        XSQLBuilder xsqlBuilder = indexmodel.buildInsertSQL(reduced.getRowMeta());
        XDbCustomizedGenerateIDOutput output = new XDbCustomizedGenerateIDOutput(xsqlBuilder);
        // The output is opened before the first write and closed after the last, and each row is
        // written as its raw value array.
        output.open();
        for (Row row : reduced) {
            output.write(((AbstractRow) row).values());
        }
        output.close();
    }


    public List<IndexModelSchemaBusinessDynamic> getSchemas() {
        if (schemas == null || schemas.isEmpty()) {
            throw new KDBizException("sync data schema is empty.");
        }
        return schemas;
    }

    public void setSchemas(List<IndexModelSchemaBusinessDynamic> schemas) {
        this.schemas = schemas;
    }

    public IndexModelSyncDataExecParams getParams() {
        if (params == null) {
            throw new KDBizException("sync data params is null.");
        }
        return params;
    }

    public void setParams(IndexModelSyncDataExecParams params) {
        this.params = params;
    }

    /**
     * Both callbacks receive null as their first argument, and a failure passes only the exception
     * message.
     */
    private void onFinish() {
        this.getCallBack().onFinish(null);
    }

    private void onFail(Exception ex) {
        this.getCallBack().onFail(null, ex.getMessage());
    }

    public IIndexModelSyncDataCallBack getCallBack() {
        // Without a set callback, an anonymous implementation that overrides nothing is created
        // once and kept for later calls.
        if (callBack == null) {
            callBack = new IIndexModelSyncDataCallBack() {
            };
        }
        return callBack;
    }

    public void setCallBack(IIndexModelSyncDataCallBack callBack) {
        this.callBack = callBack;
    }
}
