// Stand-in for the Kingdee platform's ILogService: the app (operation) log; ServiceFactory gives the store-backed one.
package kd.bos.log.api;

public interface ILogService {

    void addLog(AppLogInfo logInfo);
}
