/*
 * Sorts rows parsed from an Excel upload into accepted and failed lists, checking each row against
 * the dimension definitions held in dimensionDTOS. Those definitions must be set, through the
 * constructor or the setter, before validateAndAddRowData is called. A row needs exactly one value
 * per dimension and at least one non-empty value, and it must not repeat a row already accepted.
 * Rows that fail any of these checks become a FailedRowData with a localized message naming the
 * Excel row. The success and failure lists are created lazily and keep growing across calls, and
 * status is only carried for callers.
 */
package kd.macc.faf.budget.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.CollectionUtils;
import kd.macc.faf.enums.FAFDimensionTypeEnum;
import kd.macc.faf.enums.MappingUploadStatusEnum;

/**
 * 源维度数据实体DTO 功能描述：excel数据校验后暂存结构
 */
public class AgentBudgetDataUploadDTO implements Serializable {
	public static final long serialVersionUID = 1L;

	public AgentBudgetDataUploadDTO() {}

	/**
	 * Keeps the given list as is; its order fixes which position in every uploaded row belongs to
	 * which dimension.
	 */
	public AgentBudgetDataUploadDTO(List<AgentIndexBudgetDTO> allDimensionDTOs) {
		this.dimensionDTOS = allDimensionDTOs;
	}

	/**
	 * Entry i describes the value at index i of each row, and its type decides whether that value
	 * counts as empty.
	 */
	private List<AgentIndexBudgetDTO> dimensionDTOS;

	/**
	 * No code in this class sets or reads the status; it travels with the upload result for
	 * callers.
	 */
	private MappingUploadStatusEnum status;

	public List<AgentIndexBudgetDTO> getDimensionDTOS() {
		return dimensionDTOS;
	}

	public void setDimensionDTOS(List<AgentIndexBudgetDTO> dimensionDTOS) {
		this.dimensionDTOS = dimensionDTOS;
	}

	public MappingUploadStatusEnum getStatus() {
		return status;
	}

	public void setStatus(MappingUploadStatusEnum status) {
		this.status = status;
	}

	/**
	 * 
	 * 成功源维度数据行. 
	 * 
	 */
	public static class SuccessRowData implements Serializable {
		public static final long serialVersionUID = 1L;
		/**
		 * The row values exactly as parsed, kept so that later rows can be compared against them
		 * for duplicates.
		 */
		private List<Object> successDataRows;
		/**
		 * The Excel row number supplied by the caller, quoted in duplicate messages; it is not a
		 * list position.
		 */
		private int rowIndex;

		public int getRowIndex() {
			return rowIndex;
		}

		public void setRowIndex(int rowIndex) {
			this.rowIndex = rowIndex;
		}

		public List<Object> getSuccessDataRows() {
			return successDataRows;
		}

		public void setSuccessDataRows(List<Object> successDataRows) {
			this.successDataRows = successDataRows;
		}
	}

	/**
	 * 
	 * 失败源维度数据行. 
	 * 
	 */
	public static class FailedRowData implements Serializable {
		public static final long serialVersionUID = 1L;
		private List<Object> failedDataRows;
		private int rowIndex;
		/**
		 * A localized message built with the Excel row number and, where relevant, the dimension
		 * name or the earlier duplicate row.
		 */
		private String failMessage;

		public List<Object> getFailedDataRows() {
			return failedDataRows;
		}

		public void setFailedDataRows(List<Object> failedDataRows) {
			this.failedDataRows = failedDataRows;
		}

		public int getRowIndex() {
			return rowIndex;
		}

		public void setRowIndex(int rowIndex) {
			this.rowIndex = rowIndex;
		}

		public String getFailMessage() {
			return failMessage;
		}

		public void setFailMessage(String failMessage) {
			this.failMessage = failMessage;
		}
	}

	/**
	 * 成功的源维度数据行
	 */
	private List<SuccessRowData> successDataRows;
	/**
	 * 失败的源维度数据行
	 */
	private List<FailedRowData> failedDataRows;

	/**
	 * Creates the list on first use, so the rows added by validateAndAddRowData build up in this
	 * object; after setSuccessDataRows(null) the next call starts a fresh empty list.
	 */
	public List<SuccessRowData> getSuccessDataRows() {
		if (successDataRows == null) {
			successDataRows = new ArrayList<>(8);
		}
		return successDataRows;
	}

	public void setSuccessDataRows(List<SuccessRowData> successDataRows) {
		this.successDataRows = successDataRows;
	}

	/**
	 * Lazily created in the same way as the success list, so callers never receive null.
	 */
	public List<FailedRowData> getFailedDataRows() {
		if (failedDataRows == null) {
			failedDataRows = new ArrayList<>(8);
		}
		return failedDataRows;
	}

	public void setFailedDataRows(List<FailedRowData> failedDataRows) {
		this.failedDataRows = failedDataRows;
	}

	// 长度为3的Object数组，索引0为空串，索引1为0L，索引2为-1L
	private static final Object[] emptyArray = new Object[] {"", 0L, -1L};

	/**
	 * 功能描述：校验数据行并加入到内部源维度实体数据中.
	 *
	 * @param rowData
	 *            从excel解析到的单行源维度数据
	 * @param rowindexInExcel
	 *            单行源维度数据对应的excel行号
	 */
	public void validateAndAddRowData(List<Object> rowData, int rowindexInExcel) {
		// Fetched up front so that every failure branch below adds to the same shared list.
		List<FailedRowData> failedDataRows = getFailedDataRows();
		// 解析结果数据的结构验证,rowData是通过excel标题数解析的，和源维度实体DTO的数量不匹配
		if (CollectionUtils.isEmpty(rowData) || dimensionDTOS == null || rowData.size() != dimensionDTOS.size()) {
			// Reached when the row is null or empty, when no dimensions are set, or when the
			// counts differ (for example 4 values for 5 dimensions); returning here keeps the
			// indexed reads below in range.
			FailedRowData failedRowData = new FailedRowData();
			failedRowData.setFailedDataRows(rowData);
			failedRowData.setRowIndex(rowindexInExcel);
			failedRowData.setFailMessage(
					String.format(ResManager.loadKDString("第%s行数据结构错误", "AgentBudgetDataUploadDTO_0",
							"macc-faf-business"), rowindexInExcel));
			failedDataRows.add(failedRowData);
			return;
		}

		// 至少存在一个源维度字段有数据则导入成功
		boolean importValid = false;
		// Stops at the first non-empty value: a Long counts only when it is above 0, so 0L and -1L
		// do not count, and a String counts when it is not blank.
		for (int i = 0; i < dimensionDTOS.size(); i++) {
			AgentIndexBudgetDTO sourceDimensionDTO = dimensionDTOS.get(i);
			FAFDimensionTypeEnum dimensionTypeEnum = FAFDimensionTypeEnum.getEnum(sourceDimensionDTO.getType());
			switch (dimensionTypeEnum) {
				case DATABASE:
				case ASSISTANTDATA: {
					Object pkValue = rowData.get(i);
					// A resolved reference arrives as a Long id; any other value here is read as a
					// String.
					if (pkValue instanceof Long) {
						Long pkId = (Long)pkValue;
						if (pkId > 0) {
							importValid = true;
						}
						break;
					}
					String pkValueStr = (String)pkValue;
					if (StringUtils.isNotBlank(pkValueStr)) {
						importValid = true;
					}
					break;
				}
				case OTHER:
				case DENUMS: {
					String textValue = (String)rowData.get(i);
					if (StringUtils.isNotBlank(textValue)) {
						importValid = true;
					}
					break;
				}
				// Dimension types not listed never make a row valid by themselves.
				default:
					break;
			}
			if (importValid) {
				break;
			}
		}
		if (!importValid) {
			// buildFailedRowData scans the row again to choose the specific reason it is rejected.
			failedDataRows.add(buildFailedRowData(rowData, rowindexInExcel, dimensionDTOS));
		}
		else {
			// 先校验是否和成功导入行重复
			List<SuccessRowData> successDataRows = getSuccessDataRows();
			// Compares the new row with every accepted row in turn, so the total work grows with
			// the square of the number of rows.
			for (int i = 0; i < successDataRows.size(); i++) {
				SuccessRowData successRowData = successDataRows.get(i);
				List<Object> successDataRow = successRowData.getSuccessDataRows();
				// 判断是否存在重复的数据行
				boolean isDuplicate = true;
				// A row counts as a duplicate only if no position is found that differs.
				for (int i1 = 0; i1 < dimensionDTOS.size(); i1++) {
					Object o1 = rowData.get(i1);
					Object o2 = successDataRow.get(i1);
					// Positions where both values are among "", 0L and -1L are treated as equal,
					// even if the two values differ, so ["A", 0L] and ["A", ""] are duplicates.
					if (ArrayUtils.contains(emptyArray, o1) && ArrayUtils.contains(emptyArray, o2)) {
						continue;
					}
					// All other positions must be equal by value and type; Long 5 and String "5"
					// differ.
					if (!ObjectUtils.nullSafeEquals(rowData.get(i1), successDataRow.get(i1))) {
						isDuplicate = false;
						break;
					}
				}
				// 重复行，需要导入失败
				if (isDuplicate) {
					// 添加到失败行中
					FailedRowData failedRowData = new FailedRowData();
					failedRowData.setFailedDataRows(rowData);
					failedRowData.setRowIndex(rowindexInExcel);
					// Reports the first accepted row that matches, then returns so the row is kept
					// out of the success list.
					failedRowData
							.setFailMessage(String.format(
									ResManager.loadKDString("第%1$s行与第%2$s行的源维度数据重复",
											"AgentBudgetDataUploadDTO_1", "macc-faf-business"),
									rowindexInExcel, successRowData.getRowIndex()));
					failedDataRows.add(failedRowData);
					return;
				}
			}
			// Reached only when no accepted row matched.
			SuccessRowData successRowData = new SuccessRowData();
			successRowData.setSuccessDataRows(rowData);
			successRowData.setRowIndex(rowindexInExcel);
			successDataRows.add(successRowData);
		}
	}

	/**
	 * Picks the message for a row that has no usable value; the first dimension met that carries
	 * its own error stops the scan.
	 */
	private FailedRowData buildFailedRowData(List<Object> rowData, int rowindexInExcel,
			List<AgentIndexBudgetDTO> sourceDimensionDTOs) {
		String failMessage = "";
		// Stays true only if no dimension is non-empty or sets its own error message.
		boolean isAllSourceFieldEmpty = true;
		dimensionLoop:
		for (int i = 0; i < sourceDimensionDTOs.size(); i++) {
			AgentIndexBudgetDTO sourceDimensionDTO = sourceDimensionDTOs.get(i);
			FAFDimensionTypeEnum dimensionTypeEnum = FAFDimensionTypeEnum.getEnum(sourceDimensionDTO.getType());
			switch (dimensionTypeEnum) {
				case DATABASE:
				case ASSISTANTDATA: {
					Object databaseValue = rowData.get(i);
					if (databaseValue instanceof Long) {
						// 0 leaves the row counted as empty, a value above 0 marks it non-empty,
						// and -1 means the entered number did not resolve, which ends the scan
						// with a message naming the dimension.
						long databaseLongValue = (long)databaseValue;
						if (databaseLongValue > 0) {
							isAllSourceFieldEmpty = false;
							break;
						}
						else if (databaseLongValue == -1L) {
							// 编号对应的数据不存在，结束校验
							isAllSourceFieldEmpty = false;
							failMessage = String.format(ResManager.loadKDString("第%1$s行:%2$s对应编号的数据不存在",
									"AgentBudgetDataUploadDTO_2", "macc-faf-business"), rowindexInExcel,
									sourceDimensionDTO.getName());
							// The labeled break leaves the dimension loop itself, not only the
							// switch.
							break dimensionLoop;
						}
						break;
					}
					else if (databaseValue instanceof String) {
						String databaseStringValue = (String)databaseValue;
						if (StringUtils.isNotBlank(databaseStringValue)) {
							isAllSourceFieldEmpty = false;
						}
						break;
					}
					// A value that is neither a Long nor a String, null included, stops the whole
					// upload step with an exception naming the field.
					throw new KDBizException(
							String.format("Invalid primaryKey Type,field : %s", sourceDimensionDTO.getName()));
				}
				case OTHER: {
					String textValue = (String)rowData.get(i);
					if (StringUtils.isNotBlank(textValue)) {
						isAllSourceFieldEmpty = false;
					}
					break;
				}
				case DENUMS: {
					// DENUMS 枚举字段，值不可为空
					String enumValue = (String)rowData.get(i);
					// Cleared before the blank check so that the all-empty message further down
					// cannot overwrite the enum message.
					isAllSourceFieldEmpty = false;
					if (StringUtils.isBlank(enumValue)) {
						failMessage = String.format(ResManager.loadKDString("第%1$s行:%2$s对应的枚举值数据不存在",
								"AgentBudgetDataUploadDTO_3", "macc-faf-business"), rowindexInExcel,
								sourceDimensionDTO.getName());
						break dimensionLoop;
					}
					break;
				}
				default: {
					break;
				}
			}
		}
		// For example, an OTHER value "" beside a DATABASE value 0L leaves the flag true and gives
		// the "cannot all be empty" message.
		if (isAllSourceFieldEmpty) {
			failMessage = String.format(
					ResManager.loadKDString("第%s行:源维度不能全部为空", "AgentBudgetDataUploadDTO_4", "macc-faf-business"),
					rowindexInExcel);
		}
		// The failure keeps the full original row so it can be shown alongside the message.
		FailedRowData failedRowData = new FailedRowData();
		failedRowData.setFailedDataRows(rowData);
		failedRowData.setRowIndex(rowindexInExcel);
		failedRowData.setFailMessage(failMessage);
		return failedRowData;
	}
}
