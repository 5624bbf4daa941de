// Stand-in for the Kingdee platform's FileServiceFactory: the attachment file service on a temp folder.
package kd.bos.fileservice;

import java.io.File;

public class FileServiceFactory {

    private static final FileService ATTACHMENT =
            new FileService(new File(System.getProperty("java.io.tmpdir"), "kd-attachment"));

    public static FileService getAttachmentFileService() {
        return ATTACHMENT;
    }
}
