/*
 * Reads and writes row values by field name or alias, turning each name into a column index
 * through the RowMeta given at construction. Object[] rows passed in must follow that meta's
 * column order. createConversion uses the non-throwing lookup to copy a source row into another
 * layout.
 */
package kd.macc.faf.algo;

import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class RowProcessor {

	private final RowMeta rowMeta;

	public RowProcessor(RowMeta rowMeta) {
		this.rowMeta = rowMeta;
	}

	public void updateValue(String nameOrAlias, Object[] rowData, Object value) {
		updateValue(nameOrAlias, rowData, value, true);
	}

	/**
	 * When the lookup yields -1, rowData is left untouched, so with throwException false a missing
	 * field is quietly skipped.
	 */
	public void updateValue(String nameOrAlias, Object[] rowData, Object value, boolean throwException) {
		int index = rowMeta.getFieldIndex(nameOrAlias, throwException);
		if (index != -1) {
			rowData[index] = value;
		}
	}

	public Object getValue(String nameOrAlias, Row row) {
		return getValue(nameOrAlias, row, true);
	}

	public Object getValue(String nameOrAlias, Row row, boolean throwException) {
		int index = rowMeta.getFieldIndex(nameOrAlias, throwException);
		if (index != -1) {
			return row.get(index);
		}
		return null;
	}

	public Object getValue(String nameOrAlias, Object[] rowData) {
		return getValue(nameOrAlias, rowData, true);
	}

	public Object getValue(String nameOrAlias, Object[] rowData, boolean throwException) {
		int index = rowMeta.getFieldIndex(nameOrAlias, throwException);
		if (index != -1) {
			return rowData[index];
		}
		return null;
	}

	/**
	 * Fills the target array in targetRowMeta's field order, matching fields by name; a target
	 * field absent from this meta stays null instead of raising.
	 */
	public Object[] createConversion(Row sourceRow, RowMeta targetRowMeta) {
		Field[] targetFields = targetRowMeta.getFields();
		Object[] target = new Object[targetFields.length];
		for (int i = 0; i < targetFields.length; i++) {
			Field field = targetFields[i];
			target[i] = this.getValue(field.getName(), sourceRow, false);
		}
		return target;
	}

}
