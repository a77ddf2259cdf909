// Stand-in for the Kingdee Cosmic platform's FileServiceFactory: the file service of attachments (one per process).
package kd.bos.fileservice;

public class FileServiceFactory {

    private static final FileService ATTACHMENTS = new FileService();

    public static FileService getAttachmentFileService() {
        return ATTACHMENTS;
    }
}
