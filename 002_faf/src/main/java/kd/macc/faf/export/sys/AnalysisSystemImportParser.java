/*
 * Reads an analysis-system export file back in. The constructor fetches the uploaded file from the
 * temp file cache as UTF-8 lines, then hands line i to the i-th importer in the inherited
 * exImportList. The base is given a freshly generated global id instead of an existing key.
 */
package kd.macc.faf.export.sys;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.faf.export.DynamicExImport;

import org.apache.commons.io.IOUtils;

public class AnalysisSystemImportParser extends AnalysisSystemExImportProcessor {

	private static final Log logger = LogFactory.getLog(AnalysisSystemImportParser.class);

	public static AnalysisSystemImportParser create(String url) {
		return new AnalysisSystemImportParser(url);
	}

	public AnalysisSystemImportParser(String url) {
		super(DB.genGlobalLongId());
		List<String> strings = parseTemplateFile(url);
		logger.info("url:[{}],strings.size():[{}]", url, strings.size());
		validImportText(strings);
		// Lines are matched to importers by position only. With 3 lines and 5 importers, only the
		// first 3 importers receive text. Lines beyond the importer count are ignored.
		for (int i = 0; i < exImportList.size(); i++) {
			if (strings.size() > i) {
				DynamicExImport exImport = exImportList.get(i);
				exImport.importString(strings.get(i));
			}
		}

	}

	private void validImportText(List<String> texts) {
	}

	private List<String> parseTemplateFile(String url) {
		InputStream in = null;
		try {
			// Any failure while reading becomes one business exception asking the user to pick the
			// file again. The finally block closes the stream quietly even when it was never
			// opened.
			TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
			in = tempFileCache.getInputStream(url);
			return IOUtils.readLines(in, StandardCharsets.UTF_8);
		} catch (Exception e) {
			logger.info("parseTemplateFile erro", e);
			throw new KDBizException(ResManager.loadKDString("解析文件发生错误，请重新选择。","AnalysisSystemImportParser_0", "macc-faf-business", new Object[0]));
		} finally {
			// 关闭输入流
			IOUtils.closeQuietly(in);
		}

	}

}
