// Stand-in for the Kingdee Cosmic platform's ILogService: the operation-log service.
package kd.bos.log.api;

public interface ILogService {

    void addLog(AppLogInfo logInfo);
}
