// Stand-in for the Kingdee Cosmic platform's AttachmentServiceHelper: download URLs of files for rows of an entity.
package kd.bos.servicehelper;

import kd.bos.attachment.DisposableUrlParam;

public class AttachmentServiceHelper {

    private AttachmentServiceHelper() {
    }

    /**
     * The one-time download URL of the file for the row under the permission item; files here are kept in this
     * process under their own URL, so it is the file's URL.
     */
    public static String genCustomAttachUrl(DisposableUrlParam param) {
        return param.getUrl();
    }
}
