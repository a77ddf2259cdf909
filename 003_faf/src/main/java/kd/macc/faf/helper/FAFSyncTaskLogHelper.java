/*
 * Declares an otherwise empty class that holds just a static logger.
 */
package kd.macc.faf.helper;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class FAFSyncTaskLogHelper {
	private static final Log logger = LogFactory.getLog(FAFSyncTaskLogHelper.class);
}
