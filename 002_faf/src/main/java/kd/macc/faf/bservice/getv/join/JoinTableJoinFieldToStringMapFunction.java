/*
 * Converts selected fields of a dataset to strings while copying every other field unchanged. The
 * constructor copies each input field, switches the named ones to string type and records their
 * indexes. map then rewrites only the values at those indexes, so the output rows keep the input's
 * field order and count.
 */
package kd.macc.faf.bservice.getv.join;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class JoinTableJoinFieldToStringMapFunction extends MapFunction {

	private static final long serialVersionUID = -1L;

	private final Set<Integer> fieldIndexSet;

	private final RowMeta resultRowMeta;

	/**
	 * Names in fieldSet that are absent from the row meta are ignored. Fields are copied before
	 * their type changes, so the input meta itself is not altered.
	 */
	public JoinTableJoinFieldToStringMapFunction(RowMeta rowMeta, Set<String> fieldSet) {
		Field[] fields = rowMeta.getFields();
		Field[] copyFields = new Field[fields.length];
		this.fieldIndexSet = new HashSet<>();
		for (int i = 0; i < fields.length; i++) {
			copyFields[i] = fields[i].copy();
			if (fieldSet.contains(fields[i].getName())) {
				copyFields[i].setDataType(DataType.StringType);
				this.fieldIndexSet.add(i);
			}
		}
		this.resultRowMeta = new RowMeta(copyFields);
	}

	@Override
	public Object[] map(Row row) {
		// The output width equals the input field count because the result meta is a
		// field-for-field copy.
		Object[] obj = new Object[this.resultRowMeta.getFieldCount()];
		for (int i = 0; i < obj.length; i++) {
			if (this.fieldIndexSet.contains(i)) {
				// Null and String values pass through as they are; any other value goes through
				// String.valueOf, so Long 100 becomes "100".
				if (row.get(i) == null || row.get(i) instanceof String) {
					obj[i] = row.get(i);
				} else {
					// 如果不是字符串且不为空，那么就强制转换一下。如果是字符串或为空，则不用
					obj[i] = String.valueOf(row.get(i));
				}
			} else {
				obj[i] = row.get(i);
			}
		}
		return obj;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return this.resultRowMeta;
	}
}
