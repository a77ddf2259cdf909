/*
 * Builds the text of an analysis system export. The constructor loads the system's number and name
 * for the file name. build then asks each exporter in the inherited exImportList for its string
 * and joins the non-empty results, each followed by CRLF. The first exporter that fails aborts the
 * whole export with a business exception that carries its message.
 */
package kd.macc.faf.export.sys;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.export.DynamicExImportProcessor;
import kd.macc.faf.export.IDataExImport;

public class AnalysisSystemExportBuilder extends AnalysisSystemExImportProcessor {

	/**
	 * The logger is registered under DynamicExImportProcessor's class, not this class.
	 */
	private static final Log logger = LogFactory.getLog(DynamicExImportProcessor.class);

	private final String filename;

	/**
	 * Output collects in this field, so calling build again on the same instance appends to the
	 * earlier text.
	 */
	private final StringBuilder sb;
	
	public AnalysisSystemExportBuilder(Object pkValue) {
		super(pkValue);
		DynamicObject system=BusinessDataServiceHelper.loadSingleFromCache(pkValue, "pa_anasystemsetting","number,name");
		if(system==null) {
			throw new KDBizException("analysis system is null.");
		}
		this.filename = system.getString("number")+"-"+system.getString("name");
		this.sb = new StringBuilder();
	}

	public String build() {

		for (IDataExImport exImport : this.exImportList) {

			try {
				String toBase64 = exImport.exportToString();
				// An empty result adds no line at all.
				if (StringUtils.isNotEmpty(toBase64)) {
					sb.append(toBase64).append("\r\n");
				}
			} catch (Exception ex) {
				logger.error("export erro", ex);
				throw new KDBizException(String.format(ResManager.loadKDString("导出体系发生错误%s","AnalysisSystemExportBuilder_0", "macc-faf-business", new Object[0]), ex.getMessage()));
			}

		}
		return sb.toString();
	}

	public String getExportFileName() {
		// For example, number S01 and name Cost give export_sys-S01-Cost.dts.
		return "export_sys-"+this.filename + ".dts";
	}
}
