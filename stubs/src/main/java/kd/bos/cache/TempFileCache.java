// Stand-in for the Kingdee Cosmic platform's TempFileCache: temporary files kept in memory under a URL.
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TempFileCache {

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    /** Keeps the stream's bytes; the URL to read them back by. */
    public String saveAsFullUrl(String fileName, InputStream in, int timeoutSeconds) {
        String url = "tempfile/download.do?configKey=" + UUID.randomUUID() + "&id=" + fileName;
        try {
            files.put(url, in.readAllBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return url;
    }

    public InputStream getInputStream(String url) {
        byte[] bytes = files.get(url);
        return bytes == null ? null : new ByteArrayInputStream(bytes);
    }
}
