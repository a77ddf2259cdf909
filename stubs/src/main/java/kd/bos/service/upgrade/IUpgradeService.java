// Stand-in for the Kingdee Cosmic platform's IUpgradeService: a plug-in run after an upgrade's SQL files.
package kd.bos.service.upgrade;

public interface IUpgradeService {

    UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}
