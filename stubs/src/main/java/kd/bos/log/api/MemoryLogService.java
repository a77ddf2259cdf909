// Stand-in for the Kingdee Cosmic platform's log service: keeps every log record it is given, in order, in this process.
package kd.bos.log.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MemoryLogService implements ILogService {

    private final List<AppLogInfo> logs = Collections.synchronizedList(new ArrayList<>());

    @Override
    public void addLog(AppLogInfo logInfo) {
        if (logInfo == null) {
            throw new IllegalArgumentException("logInfo is null");
        }
        logs.add(logInfo);
    }

    /** The records added so far (a copy). */
    public List<AppLogInfo> getLogs() {
        synchronized (logs) {
            return new ArrayList<>(logs);
        }
    }
}
