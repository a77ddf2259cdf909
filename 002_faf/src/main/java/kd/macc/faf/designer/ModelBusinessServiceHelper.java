/*
 * Helpers for analysis models. They check a model for pending tasks through the task management
 * service and resolve a model id from a form id. They also build query filters for models, for
 * dimension members and for the period that covers last month. Each method is static and
 * independent, and failures reach callers as KDBizException.
 */
package kd.macc.faf.designer;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.GenericServiceResult;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.designer.enums.DataBaseType;
import kd.macc.faf.enums.FAFDimensionTypeEnum;
import kd.macc.faf.management.bo.param.request.QueryTaskParam;
import kd.macc.faf.management.enums.TaskOptTypeEnum;
import kd.macc.faf.management.enums.TaskStatusEnum;
import kd.macc.faf.management.factory.TaskParamFactory;
import kd.macc.faf.util.DateUtil;

/**
 * 分析模型的复杂业务服务
 *
 */
public class ModelBusinessServiceHelper {
	
	/**
	 * 判断是否存在未完成任务
	 *
	 * @param modelId
	 */
	public static boolean isExistUnFinishedTask(Long modelId){
		QueryTaskParam queryTaskParam = (QueryTaskParam) TaskParamFactory.get(TaskOptTypeEnum.QUERY,
				null);
		queryTaskParam.setModelId(modelId);
		
		// Only tasks still to do or in progress are asked for, so any returned row counts as
		// unfinished.
		List<String> taskStatus = Stream.of(TaskStatusEnum.TODO.getCode(), TaskStatusEnum.PROCESSING.getCode()).collect(Collectors.toList());
		queryTaskParam.setTaskStatuses(taskStatus);
		GenericServiceResult<DynamicObject[]> result = (GenericServiceResult)
				DispatchServiceHelper.invokeBizService("macc", "faf", "TaskManagementService",
						"queryTask", new Object[]{SerializationUtils.toJsonString(queryTaskParam)});
		Boolean success = result.getSuccess();
		if (success) {
			return ArrayUtils.isNotEmpty((Object[]) result.getData());
		}
		// A failed service call surfaces with the service's own message instead of answering
		// false.
		throw new KDBizException((result.getMessage()));
	}
	
	public static Long queryModelIdByFormId(String billFormId) {
		try {
			Long modelId = null;
			// The first three characters are dropped to get the table number; for pa_dynabc_d this
			// gives dynabc, tried first, then dynabc_d.
			if (billFormId.endsWith("_d")) {
				String substring = billFormId.substring(3, billFormId.length() - 2);
				modelId = queryModelIdByTableNumber(billFormId, substring);
				if (modelId == null) {
					modelId = queryModelIdByTableNumber(billFormId, substring + "_d");
				}
			} else {
				String substring = billFormId.substring(3);
				modelId = queryModelIdByTableNumber(billFormId, substring);
			}
			if (modelId == null) {
				throw new KDBizException(String.format("%s is not find.", billFormId));
			}
			return modelId;
		}catch (Exception ex) {
			throw new KDBizException(ex.getMessage());
		}
	}

	public static Long queryModelIdByTableNumber(String billFormId, String tablenumberKey) {
		
		QFilter qFilter;
		// The form id prefix picks the column: pa_dyn ids match tablenumber, pa_dym ids match
		// tablenumberck.
		if(billFormId.startsWith("pa_dyn")){
			qFilter = new QFilter("tablenumber", "=", tablenumberKey);
		}else if(billFormId.startsWith("pa_dym")){
			qFilter = new QFilter("tablenumberck", "=", tablenumberKey);
		} else {
			throw new KDBizException(String.format("billFormId: %s is not support.", billFormId));
		}
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("pa_analysismodel", "id", qFilter.toArray());
		if(dynamicObject != null){
			return dynamicObject.getLong("id");
		}
		// Null here lets queryModelIdByFormId try its second candidate.
		return null;
	}
	
	public static QFilter getAllModelQFilter(Object systemPkvalue) {

        QFilter filter = systemPkvalue != null ?
                new QFilter("analysis_system", "=", systemPkvalue) :
                new QFilter("analysis_system.enable", "=", "1") ;
        filter.and(new QFilter("enable", "=", "1"));

        // A model qualifies only if the table number for its database type is set: tablenumber for
        // the default type, tablenumberck for the FAF_CK type.
        QFilter or = new QFilter("databasetype", "=", DataBaseType.DEFAULT.getCode()).and("tablenumber","!="," ");
        or = or.or(new QFilter("databasetype", "=",DataBaseType.FAF_CK.getCode()).and("tablenumberck","!="," "));
        
        filter.and(or);

		return filter;
		
	}
	
	public static QFilter getQFilterByDimension(DynamicObject dimension) {
        if (dimension == null) {
            return null;
        }
        try{
            String dimensiontype = dimension.getString("dimensiontype");
            if (FAFDimensionTypeEnum.DATABASE.eqScene(dimensiontype)) {
                String grouptype = dimension.getString("typefield");
                Object group_id = dimension.get("group_id");
                // Both a group field and a group value are needed for a group filter; accounting
                // periods under bd_period also exclude adjustment periods.
                if (StringUtils.isNotEmpty(grouptype) && group_id != null) {
                	
                	QFilter qFilter = new QFilter(grouptype, "=", group_id);
                	if("bd_period".equals(dimension.getString("dimensionsource_id"))) {
                		qFilter = qFilter.and(new QFilter("isadjustperiod", "=", "0"));
                	}
                	return qFilter;
                //排除调整期，没有分组类型现在都代表会计期间缺省为顶级分组
                } else if ("pa_analysisperiod".equals(dimension.getString("dimensionsource_id")) ) {
                	return new QFilter("isadjust", "=", "0");
                }
            }else if (FAFDimensionTypeEnum.ASSISTANTDATA.eqScene(dimensiontype)) {
                DynamicObject assistant = dimension.getDynamicObject("assistantsource");
                return new QFilter("group", "=", assistant.getPkValue());
            }
        } catch(Exception ex) {
            LogFactory.getLog(ModelBusinessServiceHelper.class).error("[faf]Helper,model",ex);
            throw new KDBizException(ex.getMessage());
        }
        // Other dimension types, or database dimensions without a group and not backed by
        // pa_analysisperiod, get no filter.
        return null;
    }
	
	public static Object getNowPrePeriodId(String periodEntityid, QFilter periodTypeFilter) {
		if (Objects.equals("bd_period", periodEntityid)) {
			// The reference date is one month before now as shaped by DateUtil; the period whose
			// begin and end dates enclose it is taken, narrowed by the caller's period type
			// filter.
			Date lastMonth = DateUtil.getDataFormat(DateUtil.getLastMonth(new Date(), 1), true);
			QFilter dateFilter = new QFilter("begindate", "<=", lastMonth).and(new QFilter("enddate", ">=", lastMonth));
			List<Object> objectList = QueryServiceHelper.queryPrimaryKeys("bd_period", new QFilter[] { dateFilter, periodTypeFilter },null, 1);
			for(Object pkvalue : objectList) {
				if(pkvalue != null) {
					return pkvalue;
				}
			}
		} else if (Objects.equals("pa_analysisperiod", periodEntityid)) {
			Date lastMonth = DateUtil.getDataFormat(DateUtil.getLastMonth(new Date(), 1), true);
			// Analysis periods use startdate, take only leaf, non-adjustment periods, and ignore
			// periodTypeFilter.
			QFilter dateFilter = new QFilter("startdate", "<=", lastMonth).and(new QFilter("enddate", ">=", lastMonth));
			QFilter qFilter = new QFilter("isleaf", "=","1").and("isadjust", "=", "0");
			List<Object> objectList = QueryServiceHelper.queryPrimaryKeys("pa_analysisperiod", new QFilter[] { dateFilter,qFilter }, null,1);
			for(Object pkvalue : objectList) {
				if(pkvalue != null) {
					return pkvalue;
				}
			}
		}
		// Null for any other entity id, or when no period covers the date.
		return null;
	}

}
