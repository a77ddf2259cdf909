// Stand-in for the Kingdee Cosmic platform's FileService: files kept by URL; here the files of this process, in memory.
package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileService {

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    /** Keeps a file under that URL. */
    public void upload(String url, byte[] content) {
        files.put(url, content.clone());
    }

    /** The content of the file at that URL. */
    public InputStream getInputStream(String url) {
        byte[] content = files.get(url);
        if (content == null) {
            throw new IllegalArgumentException("no file at " + url);
        }
        return new ByteArrayInputStream(content);
    }
}
