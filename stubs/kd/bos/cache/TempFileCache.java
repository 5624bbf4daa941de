// Stand-in for the Kingdee platform's temp-file cache: the stream is written to a temp folder and its URL returned.
package kd.bos.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

public class TempFileCache {

    public static final String URL_PREFIX = "tempfile/download.do?id=";

    private static final File DIR = new File(System.getProperty("java.io.tmpdir"), "kd-tempfile");

    /**
     * The timeout is ignored here, so files stay in the temp folder; on the platform they expire
     * after it.
     */
    public String saveAsUrl(String name, InputStream in, int timeout) {
        String id = UUID.randomUUID().toString();
        File target = new File(new File(DIR, id), new File(name).getName());
        try {
            target.getParentFile().mkdirs();
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return URL_PREFIX + id + "/" + target.getName();
    }

    /** The URL with the server's address. */
    public String saveAsFullUrl(String name, InputStream in, int timeout) {
        // A fixed local address, not the server's configured one.
        return "http://localhost/ierp/" + saveAsUrl(name, in, timeout);
    }

    public InputStream getInputStream(String url) {
        try {
            return new FileInputStream(new File(DIR, url.substring(url.indexOf(URL_PREFIX) + URL_PREFIX.length())));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
