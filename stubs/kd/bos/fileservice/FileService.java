// Stand-in for the Kingdee platform's FileService: files kept under a temp folder, by their service path.
package kd.bos.fileservice;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileService {

    private final File root;

    FileService(File root) {
        this.root = root;
    }

    /**
     * Stores the item; an existing path gets a new name when the item asks for it. Returns the stored path.
     */
    public String upload(FileItem item) {
        String path = item.getPath().replace('\\', '/');
        File target = new File(root, path);
        int n = 1;
        while (item.isCreateNewFileWhenExists() && target.exists()) {
            String name = new File(path).getName();
            int dot = name.lastIndexOf('.');
            String renamed = dot < 0 ? name + "(" + n + ")" : name.substring(0, dot) + "(" + n + ")" + name.substring(dot);
            target = new File(target.getParentFile(), renamed);
            n++;
        }
        try {
            target.getParentFile().mkdirs();
            Files.copy(item.getInputStream(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return root.toPath().relativize(target.toPath()).toString().replace('\\', '/').replaceFirst("^/*", "/");
    }

    /** The stored file at its service path. */
    public java.io.InputStream getInputStream(String path) {
        try {
            return new java.io.FileInputStream(new File(root, path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
