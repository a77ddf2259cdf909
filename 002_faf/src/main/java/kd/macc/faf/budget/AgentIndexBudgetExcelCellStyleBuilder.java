/*
 * Builds Apache POI cell styles for budget export sheets. Each style is cached by its combination
 * of highlight and default-cell flags, so one builder creates at most four styles.
 */
package kd.macc.faf.budget;

import java.util.HashMap;
import java.util.Map;

import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Workbook;

public class AgentIndexBudgetExcelCellStyleBuilder {

	private final Map<String, CellStyle> CellStyleMap = new HashMap<>(4);

	public CellStyle getCellStyle(Workbook workbook, boolean isHighLight, boolean isDefaultCell) {
		// The key is two digits, highlight then default; for example, highlighted and non-default
		// gives "10". The workbook is not part of the key, and POI styles belong to the workbook
		// that created them, so one builder should serve a single workbook.
		String cellStyleKey = String.format("%1$s%2$s", isHighLight ? 1 : 0, isDefaultCell ? 1 : 0);
		return CellStyleMap.computeIfAbsent(cellStyleKey, key -> build(workbook, isHighLight, isDefaultCell));
	}

	private CellStyle build(Workbook workbook, boolean isHighLight, boolean isDefaultCell) {
		CellStyle cs = workbook.createCellStyle();
		cs.setAlignment(getAlignment());
		if (isHighLight) {
			Font font = workbook.createFont();
			font.setColor(IndexedColors.RED.getIndex());
			cs.setFont(font);
			// "@" is the text format, so highlighted cells keep their contents as text.
			cs.setDataFormat(workbook.createDataFormat().getFormat("@"));
		}
		if (isDefaultCell) {
			cs.setFillForegroundColor(HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex());
			cs.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		}
		return cs;
	}

	private HorizontalAlignment getAlignment(){
		// Looking the constant up by name avoids a compile-time reference to it.
		try{
			// 新版本 POI 提供 DEFAULT
			return HorizontalAlignment.valueOf("DEFAULT");
		}catch (Throwable e){
			// 不支持 DEFAULT 时退回 GENERAL
			return HorizontalAlignment.GENERAL;
		}
	}
}
