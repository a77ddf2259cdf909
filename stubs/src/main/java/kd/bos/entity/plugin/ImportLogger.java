// Stand-in for the Kingdee Cosmic platform's ImportLogger: the messages of an import, each with the file row it is about.
package kd.bos.entity.plugin;

import java.util.LinkedHashMap;
import java.util.Map;

public class ImportLogger {

    private final Map<Integer, String> logs = new LinkedHashMap<>();

    public void log(int row, String message) {
        logs.put(row, message);
    }

    public Map<Integer, String> getLogs() {
        return logs;
    }
}
