/*
 * Presents a modeler ModelDataSet as an Algo dataset so that map functions can be chained onto it.
 * The constructor builds the row meta from the model fields, mapping each modeler data type to an
 * Algo type. It also keeps an iterator over the returned rows. The row iterator converts each cell
 * using the model field at the same position and builds rows against that meta. Rows are read in a
 * single pass, and realClose drops the iterator.
 */
package kd.macc.faf.bservice.getv.qing;

import com.kingdee.bos.qing.modeler.api.exception.ModelException;
import com.kingdee.bos.qing.modeler.api.response.DataRow;
import com.kingdee.bos.qing.modeler.api.response.ModelDataSet;
import com.kingdee.bos.qing.modeler.api.response.ModelField;
import com.kingdee.bos.qing.modeler.api.response.Row;

import java.util.Iterator;

import kd.bos.algo.Algo;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.RowFactory;
import kd.bos.algo.env.Environment;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

public class QingModelerDataSet extends AbstractDataSet {
    private final ModelField[] modelFields;
    protected int rowCount = -1;
    private Iterator<Row> iterator;

    public QingModelerDataSet(ModelDataSet modelDataSet) {
        // An Algo instance named faf.qingmodeler serves as the dataset's environment.
        super("QingModelerDataSet", (Environment) (Object) Algo.create("faf.qingmodeler"));
        this.modelFields = modelDataSet.getFields();
        Field[] fields = new Field[modelFields.length];
        for (int i = 0; i < modelFields.length; i++) {
            ModelField modelField = modelFields[i];
            fields[i] = new Field(modelField.getFieldName(),toAlgoDataType(modelField.getDataType()));
        }
        this.rowMeta = new RowMeta(fields);
        this.iterator = modelDataSet.getDatas().iterator();
    }

    private DataType toAlgoDataType(com.kingdee.bos.qing.modeler.api.response.DataType dataType) {
        // BOOLEAN maps to Boolean, INT to Integer, NUMBER to BigDecimal, DATE to Date, DATETIME to
        // Timestamp and STRING to String.
        switch (dataType){
            case BOOLEAN:return DataType.BooleanType;
            case INT:return DataType.IntegerType;
            case NUMBER:return DataType.BigDecimalType;
            case DATE:return DataType.DateType;
            case DATETIME:return DataType.TimestampType;
            case STRING:return DataType.StringType;
            default:return null;
        }
    }

    /**
     * Every iterator created here reads from the same underlying row iterator, so rows consumed
     * once cannot be read again.
     */
    protected InnerRowIterator createIterator() {
        return new InnerRowIterator() {
            public boolean _hasNext() {
                return iterator.hasNext();
            }

            public kd.bos.algo.Row _next() {
                DataRow row = (DataRow) iterator.next();
                Object[] objects = new Object[row.size()];
                // Cells are paired with model fields by position and converted with the modeler's
                // own type conversion.
                for (int i = 0; i < row.size(); i++) {
                    ModelField modelField = modelFields[i];
                    try {
                        objects[i] = com.kingdee.bos.qing.modeler.api.response.DataType.convertValue(modelField.getDataType(),row.get(i));
                    } catch (ModelException e) {
                        // Conversion failures are rethrown as business exceptions carrying the
                        // modeler's message.
                        throw new KDBizException(e,new ErrorCode("faf.exception", e.getMessage()));
                    }
                }
                return RowFactory.createRow(rowMeta, objects);

            }

            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    protected RowMeta createTargetRowMeta() {
        return rowMeta;
    }

    public void realClose() {
        this.iterator = null;
    }
}
