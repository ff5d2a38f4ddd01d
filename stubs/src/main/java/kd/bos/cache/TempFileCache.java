// Stand-in for the host platform (kd.bos): files kept for a while and reached by a URL; this host
// keeps their bytes in memory, per run of the host runner.
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import kd.bos.standin.Store;

public class TempFileCache {
    private static final Map<Store, Map<String, byte[]>> RUNS = new WeakHashMap<>();

    private static Map<String, byte[]> files() {
        synchronized (RUNS) {
            return RUNS.computeIfAbsent(Store.get(), s -> new LinkedHashMap<>());
        }
    }

    /** Keeps the stream's bytes; the URL names the file and carries its id. */
    public String saveAsUrl(String name, InputStream in, int timeout) {
        try {
            Map<String, byte[]> files = files();
            synchronized (files) {
                String id = "tf" + (files.size() + 1);
                files.put(id, in.readAllBytes());
                return "tempfile/download.do?configKey=redis.serversForCache&id=" + id + "&name=" + name;
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The bytes kept under the URL, or null. */
    public InputStream getInputStream(String url) {
        int i = url == null ? -1 : url.indexOf("id=");
        if (i < 0) {
            return null;
        }
        String id = url.substring(i + 3);
        int amp = id.indexOf('&');
        byte[] bytes = files().get(amp < 0 ? id : id.substring(0, amp));
        return bytes == null ? null : new ByteArrayInputStream(bytes);
    }
}
