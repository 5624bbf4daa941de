/*
 * Opens uploaded temporary files as streams by their URL and closes streams without throwing.
 */
package kd.taxc.bdtaxr.common.util.file;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 文件工具：上传文件（临时文件）的读取与流的关闭
 */
public class FileUtils {

    private static final Log LOGGER = LogFactory.getLog(FileUtils.class);

    /**
     * @param url 附件面板上传得到的临时文件地址
     */
    public static InputStream getFileInputStream(String url) {
        // The stream is read from the platform temp file cache; the caller must close it, for
        // example with safeClose.
        return CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
    }

    /**
     * A null argument is ignored, and an IOException while closing is logged rather than thrown.
     */
    public static void safeClose(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            LOGGER.error(e);
        }
    }
}
