// Stand-in for the host platform (kd.bos): the file service that keeps uploaded files by URL.
package kd.bos.fileservice;

import java.io.InputStream;

public interface FileService {
    /** The file's bytes; null when no file is kept under the URL. */
    InputStream getInputStream(String url);
}
