// Stand-in for the host platform (kd.bos): hands out the file service. Uploaded files are kept in
// memory per run of the host runner; a URL of the temporary file cache (a file the app offered
// for download) is read from there.
package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import kd.bos.cache.CacheFactory;
import kd.bos.standin.Store;

public class FileServiceFactory {
    private static final Map<Store, Map<String, byte[]>> RUNS = new WeakHashMap<>();

    private static Map<String, byte[]> files() {
        synchronized (RUNS) {
            return RUNS.computeIfAbsent(Store.get(), s -> new LinkedHashMap<>());
        }
    }

    /** The user's browser uploads a file: it is kept under the URL. */
    public static void keep(String url, byte[] bytes) {
        Map<String, byte[]> files = files();
        synchronized (files) {
            files.put(url, bytes);
        }
    }

    public static FileService getAttachmentFileService() {
        return url -> {
            byte[] bytes;
            Map<String, byte[]> files = files();
            synchronized (files) {
                bytes = files.get(url);
            }
            if (bytes != null) {
                return new ByteArrayInputStream(bytes);
            }
            return url != null && url.startsWith("tempfile/") ? CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url) : null;
        };
    }
}
