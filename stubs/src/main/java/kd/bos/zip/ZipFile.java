// Stand-in for the host platform (kd.bos): a zip file on the server's disk.
package kd.bos.zip;

import java.io.File;

public class ZipFile {
    private final File file;

    public ZipFile(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
