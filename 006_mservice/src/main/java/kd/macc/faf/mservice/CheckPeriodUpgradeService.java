package kd.macc.faf.mservice;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.faf.enums.DimensionTypeEnum;
import kd.macc.faf.model.impl.FAFAnalysisModelModel;

/** 账期锁定数据初始化 */
public class CheckPeriodUpgradeService implements IUpgradeService {
  private static Log log = LogFactory.getLog(CheckPeriodUpgradeService.class);

  @Override
  public UpgradeResult afterExecuteSqlWithResult(
      String ver, String iteration, String dbKey, String sqlFileName) {
    UpgradeResult result = new UpgradeResult();

    try {

      StringBuilder sb = new StringBuilder();
      sb.append("CheckPeriodUpgradePlugin - info:").append(dbKey);
      String ret1 = upgradePeriod(dbKey);
      sb.append(ret1).append(System.lineSeparator());

      // Success is reported even when individual models were skipped; their reasons are carried
      // only in the returned log text.
      result.setSuccess(true);
      sb.append("The CheckPeriodUpgradePlugin execution was completed and the upgrade was successful!");
      result.setLog(sb.toString());
    } catch (Exception e) {
      // The same failure message goes into both the error info and the log, so either field shows
      // the cause.
      result.setSuccess(false);
      result.setEl("error");
      String msg = "CheckPeriodUpgradePlugin upgrade failed! error:" + e.getMessage();
      result.setErrorInfo(msg);
      result.setLog(msg);
    }

    return result;
  }

  /**
   * If the pa_analysismodel entity cannot be resolved, meta stays null and the method returns only
   * that message without querying anything.
   */
  private String upgradePeriod(String dbKey) {
    StringBuilder resultSb = new StringBuilder();

    MainEntityType meta = null;
    try {
      meta = EntityMetadataCache.getDataEntityType("pa_analysismodel");
    } catch (Exception ex) {
      resultSb
          .append("pa_analysismodel is not existed :")
          .append(ex.getMessage())
          .append(System.lineSeparator());
    }

    if (meta != null) {
      // The NOT IN subquery picks models with no lock row at all, so a model that already has any
      // lock record is left alone and rerunning the upgrade adds nothing for it.
      String sql =
          " select fid from t_pa_analysismodel where fid not in (select fanalysismodelid from t_pa_accperiodlock)";

      List<Object> list =
          DB.query(
              DBRoute.of(meta.getDBRouteKey()),
              sql,
              new ResultSetHandler<List<Object>>() {
                @Override
                public List<Object> handle(ResultSet rs) throws Exception {
                  List<Object> ids = new ArrayList<>(10);
                  while (rs.next()) {
                    // Ids are collected as Long so the list can be turned into the Long[] that the
                    // bulk load below expects.
                    Long id = rs.getLong(1);
                    ids.add(id);
                  }
                  return ids;
                }
              });

      DynamicObject[] modelObjs = null;
      try {
        // If the bulk load fails, no model is processed in this run; the message is logged and
        // modelObjs stays null.
        modelObjs = BusinessDataServiceHelper.load(list.toArray(new Long[0]), meta);
      } catch (Exception ex) {
        // 记录加载失败的分析模型及原因
        resultSb
            .append("fail to load analysismodel :")
            .append(ex.getMessage())
            .append(System.lineSeparator());
      }

      if (modelObjs != null) {
        for (DynamicObject modelObj : modelObjs) {
          handleRecords(resultSb, meta, modelObj);
        }
      }
    }
    return resultSb.toString();
  }

  /**
   * Each guard below (blank view table number, missing physical table, dimension load failure,
   * unsupported period type) appends a reason and returns without inserting anything for this
   * model.
   */
  private void handleRecords(
      StringBuilder resultSb, MainEntityType meta, DynamicObject modelObj) {
    Object modeId = modelObj.getPkValue();
    Long sysId = modelObj.getLong("analysis_system_id");
    String tableNumber = ModelCommonServiceHelper.getTableNumberView(modelObj);
    resultSb.append("ModeId:").append(modeId).append("--");
    if (StringUtils.isBlank(tableNumber)) {
      resultSb.append("table number is empty").append(System.lineSeparator());
      return;
    }

    // The view table number is only checked for blankness; the physical table that is queried is
    // "t_" plus getTableNumber_d.
    String tableName = "t_" + ModelCommonServiceHelper.getTableNumber_d(modelObj);
    if (!DB.exitsTable(DBRoute.of(meta.getDBRouteKey()), tableName)) {
      resultSb.append(tableName).append(" is not existed").append(System.lineSeparator());
      return;
    }

    // 查询其业务表中的 组织+账期， 作为后续的插入记录的条件
    FAFAnalysisModelModel modelModel = new FAFAnalysisModelModel();

    try {
      // 加载表的维度信息
      modelModel.loadFromDynamicObject(modelObj, true);
    } catch (Exception ex) {
      // 记录本条记录加载失败的原因
      resultSb.append("failed to load dim").append(System.lineSeparator());
      return;
    }

    // The dimension numbers become column names by prefixing "f": for example, an org number "org"
    // gives column forg.
    String org = modelModel.getOrgDim().getNumber();
    String period = modelModel.getPeriodDim().getNumber();

    String periodFormId = "";
    // PERIOD maps to pa_analysisperiod and DATABASE to bd_period. The chosen form id is stored as
    // FPERIODTYPE and decides which start-date field is read later.
    if (modelModel.getPeriodDim().getDataType() == DimensionTypeEnum.PERIOD) {
      periodFormId = "pa_analysisperiod";
    } else if (modelModel.getPeriodDim().getDataType() == DimensionTypeEnum.DATABASE) {
      periodFormId = "bd_period";
    } else {
      // 记录期间维度类型不支持的原因
      resultSb
          .append("period type is not alowed : ")
          .append(modelModel.getPeriodDim().getDataType())
          .append(System.lineSeparator());
      return;
    }
    // Grouping on the two columns returns each distinct org/period pair once, so each pair gets
    // exactly one lock record.
    SqlBuilder sb = new SqlBuilder();
    sb.append("select ");
    sb.append(" f" + org).append(", f" + period);
    sb.append(" from ");
    sb.append(tableName);
    sb.append(" group by");
    sb.append(" f" + org).append(", f" + period);
    List<Map<Long, Long>> listOrgPeriod =
        DB.query(
            DBRoute.of(meta.getDBRouteKey()),
            sb,
            new ResultSetHandler<List<Map<Long, Long>>>() {
              @Override
              public List<Map<Long, Long>> handle(ResultSet rs) throws Exception {
                List<Map<Long, Long>> list = new ArrayList<>(10);
                while (rs.next()) {
                  // Each row becomes a one-entry map from org id to period id. A list of such maps
                  // keeps every pair, including several periods for the same org, which one shared
                  // map would collapse.
                  Map<Long, Long> map = new HashMap<>(1);
                  map.put(rs.getLong(1), rs.getLong(2));
                  list.add(map);
                }
                return list;
              }
            });

    // 插入锁定数据
    if (listOrgPeriod != null && listOrgPeriod.size() > 0) {
      // 批量插入
      StringBuilder insertResult =
          batchCreateCtrlRecord(meta.getDBRouteKey(), sysId, modeId, listOrgPeriod, periodFormId, "1");
      if (insertResult != null) {
        resultSb.append(insertResult).append(System.lineSeparator());
      }
    } else {
      // 记录本条记录分组查当前分析模型后结果为空的情况
      resultSb
          .append("there are not records in ")
          .append(tableName)
          .append(System.lineSeparator());
    }
  }

  // 批量插入账期锁定记录
  private StringBuilder batchCreateCtrlRecord(
      String dbRouteKey,
      long analysisSystemId,
      Object analysisModelId,
      List<Map<Long, Long>> listPair,
      String periodFormId,
      String status) {
    StringBuilder resultSB = new StringBuilder();

    List<Object[]> values = new ArrayList<>(24);
    int i = 0;
    // Ids are allocated for every pair up front, but i only advances when a period loads. The rows
    // actually built therefore use the first n ids of the block, each distinct.
    long[] tempIds = DB.genGlobalLongIds(listPair.size());
    for (Map<Long, Long> map : listPair) {
      // Each map holds exactly one entry, so findAny yields that pair's org id and period id.
      Long orgId = map.keySet().stream().findAny().get();
      Long periodId = map.values().stream().findAny().get();

      StringBuilder sb = new StringBuilder();
      // pa_analysisperiod names its start field startdate while bd_period uses begindate. Only id
      // and the two date fields are loaded.
      String beginDateFiled = "pa_analysisperiod".equals(periodFormId) ? "startdate" : "begindate";
      sb.append("id").append(",").append(beginDateFiled).append(",").append("enddate");
      DynamicObject periodObj = null;
      try {
        periodObj = BusinessDataServiceHelper.loadSingle(periodId, periodFormId, sb.toString());
      } catch (Exception e) {
        resultSB.append("miss load period-：").append(e.getMessage()).append(System.lineSeparator());
        resultSB.append("----period formid:").append(periodFormId).append(System.lineSeparator());
        resultSB.append("----period id:").append(periodId).append(System.lineSeparator());
      }
      // A pair whose period fails to load or comes back null gets no lock row; the loop moves on
      // to the next pair.
      if (periodObj == null) {
        continue;
      }

      long id = tempIds[i];
      long timeMill = System.currentTimeMillis();
      // The array order must match the column list of the insert statement below: for example,
      // vals[11] is FORGID, vals[19] is FPERIODID and vals[23] is FISOPEN.
      Object[] vals = new Object[24];
      vals[0] = id;
      vals[1] = "number_" + timeMill;
      vals[2] = "name_" + timeMill;
      vals[3] = 'C';
      vals[4] = 0;
      vals[5] = 0;
      vals[6] = '1';
      // Create and modify times are the same instant, and FMASTERID (vals[9]) repeats FID.
      vals[7] = new Timestamp(timeMill);
      vals[8] = new Timestamp(timeMill);
      vals[9] = id;
      // The creating org comes from the current request context, while FORGID holds the
      // organization found in the data.
      vals[10] = RequestContext.get().getOrgId();
      vals[11] = orgId;
      vals[12] = ' ';
      vals[13] = 0;
      vals[14] = 0;
      vals[15] = 0;
      vals[16] = analysisSystemId;
      vals[17] = analysisModelId;
      vals[18] = null;
      vals[19] = periodId;
      vals[20] = periodFormId;
      vals[21] = new Timestamp(periodObj.getDate(beginDateFiled).getTime());
      vals[22] = new Timestamp(periodObj.getDate("enddate").getTime());
      vals[23] = status;

      values.add(vals);
      i++;
    }

    String sql =
        "insert into T_PA_ACCPERIODLOCK(FID,FNUMBER,FNAME,FSTATUS,FCREATORID,FMODIFIERID,FENABLE,FCREATETIME,FMODIFYTIME,FMASTERID,FCREATEORGID,FORGID,FCTRLSTRATEGY,FSOURCEDATAID,FBITINDEX,FSOURCEBITINDEX,FANALYSISSYSTEMID,FANALYSISMODELID,FDATE,FPERIODID,FPERIODTYPE,FSTARTDATE,FENDDATE,FISOPEN) values (?,?,?, ?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?,?,?,?)";

    // The batch runs only when at least one period loaded. A null or empty result from
    // executeBatch is reported as a message, not thrown.
    if (!values.isEmpty()) {
      int[] newIds = DB.executeBatch(DBRoute.of(dbRouteKey), sql, values);
      if (newIds == null || newIds.length == 0) {
        resultSB.append("fail to insert records").append(System.lineSeparator());
      }
    }

    return resultSB;
  }
}
