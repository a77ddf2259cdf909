/*
 * Copies one source column into a target column of each row in place. When multi-class information
 * is given, it also blanks that target on rows whose class alias column does not name the target
 * entity.
 */
package kd.macc.faf.datasync.func;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.macc.faf.datasync.model.MultiClassDimensionInfo;
import kd.macc.faf.datasync.util.FAFDataSyncUtil;

public class FAFReplaceDataFunction extends MapFunction {

	private static final long serialVersionUID = 8327709209776402281L;

	/**
	 * 源数据字段角标
	 */
	private final Integer sourceFieldIndex;

	private String targetField;

	private final RowMeta rowMeta;

	private MultiClassDimensionInfo multiClassInfo;
	
	/**
	 *
	 * @param sourceField 源数据字段
	 * @param targetField 目标数据字段
	 * @param rowMeta 数据格式
	 * @param multiClassInfo 多类别维度信息，可为空
	 */
	public FAFReplaceDataFunction(String sourceField, String targetField,RowMeta rowMeta,MultiClassDimensionInfo multiClassInfo) {
		this.sourceFieldIndex = rowMeta.getFieldIndex(sourceField, false);
		// For example "material_id" becomes "material"; a name of three characters or fewer leaves
		// targetField null, which disables the copy in map.
		if(targetField.length() > 3) {//去除_id的字符
			this.targetField = targetField.substring(0, targetField.length() - 3);
		}
		/*主要作用是识别结果meta*/
		this.rowMeta = rowMeta;
		if(multiClassInfo != null) {
			this.multiClassInfo = multiClassInfo;
			// Stores the alias column index on the passed object itself, and map reads it back
			// from there.
			this.multiClassInfo.setAliasIndex(rowMeta.getFieldIndex(multiClassInfo.getItemClassTypeAlias()));
		}
	}

	@Override
	public RowX map(RowX rowX) {
		if (sourceFieldIndex != -1 && targetField != null) {
			FAFDataSyncUtil.setRowXValue(rowX, targetField, rowX.get(sourceFieldIndex), rowMeta);
		}

		// Runs even when the copy was skipped, nulling the target on rows of other classes.
		if(multiClassInfo != null && !multiClassInfo.getTargetFieldEntity().equals(rowX.getString(multiClassInfo.getAliasIndex()))) {
			//当前行不是目标实体的类别时，目标字段置为null
			FAFDataSyncUtil.setRowXValue(rowX, this.targetField, null, rowMeta);
		}
		return rowX;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return this.rowMeta;
	}
}
