/*
 * Builds report column definitions. Each factory sets the field key, a caption built from one text
 * and a field-type string, then returns the column as AbstractReportColumn. A private constructor
 * keeps the class from being instantiated.
 */
package kd.macc.faf.util;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ComboReportColumn;
import kd.bos.entity.report.DecimalReportColumn;
import kd.bos.entity.report.TextReportColumn;
import kd.bos.orm.util.CollectionUtils;

public final class ReportColumnHelper {
	
	private ReportColumnHelper() {
		
	}
	
	public static AbstractReportColumn createTextColumn(String columnKey, String columnCaption, boolean isHyperlink,  boolean isHide) {
		TextReportColumn textReportColumn = new TextReportColumn();
		textReportColumn.setFieldKey(columnKey);
		textReportColumn.setCaption(new LocaleString(columnCaption));
		textReportColumn.setFieldType("text");
		textReportColumn.setHyperlink(isHyperlink);
		// isHide keeps the column defined but hidden.
		textReportColumn.setHide(isHide);
		return textReportColumn;
	}
	
	public static AbstractReportColumn createDecimalColumn(String columnKey, String columnCaption, boolean isHyperlink, int scale) {
		DecimalReportColumn decimalReportColumn = new DecimalReportColumn();
		decimalReportColumn.setFieldKey(columnKey);
		decimalReportColumn.setCaption(new LocaleString(columnCaption));
		decimalReportColumn.setFieldType("decimal");
		decimalReportColumn.setHyperlink(isHyperlink);
		// The caller's scale sets the decimal places; the lines after it make zero values show and
		// turn formatting on.
		decimalReportColumn.setScale(scale);
		decimalReportColumn.setNoDisplayScaleZero(false);
		decimalReportColumn.setZeroShow(true);
		decimalReportColumn.setNeedFormat(true);
		return decimalReportColumn;
	}
	
	public static AbstractReportColumn createComboColumn(String columnKey, String columnCaption, List<ValueMapItem> comboItems) {
		ComboReportColumn comboReportColumn = new ComboReportColumn();
		comboReportColumn.setFieldKey(columnKey);
		comboReportColumn.setCaption(new LocaleString(columnCaption));
		comboReportColumn.setFieldType("combofield");
		// Items are set only for a non-null, non-empty list; otherwise the column keeps its
		// default combo items.
		if (!CollectionUtils.isEmpty(comboItems)) {
			comboReportColumn.setComboItems(comboItems);
		}
		return comboReportColumn;
	}
}
