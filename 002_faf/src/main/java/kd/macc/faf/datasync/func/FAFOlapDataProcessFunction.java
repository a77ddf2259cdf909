/*
 * Collapses each group of source rows into one output row shaped by newRowMeta. A prefilled
 * template is cloned, mapped source values are turned into ids through entityNumberTransIdMap, and
 * the column-value transformer folds in each row's columns. Default values and the relationship
 * transformer then finish the row. Both transformers are built once in the constructor and reused
 * for every group.
 */
package kd.macc.faf.datasync.func;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.macc.faf.datasync.transformer.AlgoXColumnValueWritePosTransformer;
import kd.macc.faf.datasync.transformer.AlgoXRelationShipWritePosTransformer;
import kd.macc.faf.dto.OlapDataExtractingDTO;
import kd.macc.faf.enums.FAFOlapSelectTypeEnum;

public class FAFOlapDataProcessFunction extends FAFAbstractReduceFunction {

	private static final long serialVersionUID = -39705236138849650L;

	/**
	 * Template row built once: string fields start as a single space, long fields as 0L, and any
	 * other type as null.
	 */
	private final Object[] rowXValue;

	private final OlapDataExtractingDTO extractingDto;
	
	protected RowMeta rowMeta;
	
	/**
	 * Outer key is a source field name; inner key is that field's string value in a row, giving
	 * the Long id written to the target field.
	 */
	protected Map<String,Map<String,Long>>entityNumberTransIdMap;
	
	private final AlgoXRelationShipWritePosTransformer relationShipTransformer;
	
	private final AlgoXColumnValueWritePosTransformer columnValueTransformer;

	public FAFOlapDataProcessFunction(RowMeta newRowMeta,RowMeta rowMeta,OlapDataExtractingDTO extractingDto,
				Map<String,Map<String,Long>>entityNumberTransIdMap) {
		this.newRowMeta = newRowMeta;
		this.rowMeta =  rowMeta;
		this.extractingDto = extractingDto;
		this.entityNumberTransIdMap = entityNumberTransIdMap;
		this.rowXValue = new Object[newRowMeta.getFieldCount()];
		for (int i = 0; i < newRowMeta.getFields().length; i++) {
			if(DataType.StringType.equals(newRowMeta.getField(i).getDataType())){
				rowXValue[i] = " ";
			}
			else if (DataType.LongType.equals(newRowMeta.getField(i).getDataType())) {
				rowXValue[i] = 0L;
			}
		}
		this.relationShipTransformer = AlgoXRelationShipWritePosTransformer.buildTransformer(extractingDto.getMappingRelationShipDTOs(),newRowMeta);
		this.columnValueTransformer = AlgoXColumnValueWritePosTransformer.buildMulToSingleFieldTransformer(newRowMeta, rowMeta, extractingDto.getTransformFieldIndexMap(), (List) extractingDto.getSelectDimensionMap().get(FAFOlapSelectTypeEnum.TRANS_TYPE.getIntCode()));
	}

	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		RowX result = new RowX(newRowMeta.getFieldCount());
		// Cloned per group, so writes to one group's result never reach the template.
		result.setValues(rowXValue.clone());
		setRowXValue(result, "id", getId());
		for (RowX rowX : iterable) {
			for (Map.Entry<String, String> entry : extractingDto.getFieldMappings().entrySet()) {
				String sourceField = entry.getKey();
				if(sourceField == null) {
					continue;
				}
				int fieldIndex = rowMeta.getFieldIndex(sourceField,false);
				// Fields missing from rowMeta, or without a translation map, are skipped; a value
				// absent from the inner map writes null. Later rows in the group overwrite earlier
				// writes to the same target.
				if (fieldIndex != -1 && entityNumberTransIdMap.get(sourceField) != null) {
					setRowXValue(result, entry.getValue(), entityNumberTransIdMap.get(sourceField).get(rowX.getString(fieldIndex)));
				}
			}
			columnValueTransformer.convert(rowX, result);
		}
		// Defaults go in after all rows, so they override any mapped or transformed value of the
		// same field.
		for (Map.Entry<String, Object> defaultEntry: extractingDto.getDefaultValueMap().entrySet()) {
			setRowXValue(result, defaultEntry.getKey(), defaultEntry.getValue());
		}
		// Relationship mapping runs last, on the fully assembled row, and exactly one row per
		// group is collected.
		relationShipTransformer.convert(result, newRowMeta);
		collector.collect(result);
	}

	@Override
	public RowMeta getResultRowMeta() {
		return newRowMeta;
	}
}
