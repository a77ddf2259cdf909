/*
 * Implements the same OLAP metadata requests against the EPM service, reaching it through
 * invokeEpmBizServiceEx with fixed epm/eb/MPOlapService coordinates. Each request checks its
 * required parameters, calls the remote method by name with positional arguments, and turns
 * string-valued replies into meta objects with OlapDeserialize. Several methods default a missing
 * datasetId to 0 on the caller's own param object, so the change stays visible after the call.
 * Id-to-number mapping is done locally by loading all members of the dimension and filtering them,
 * instead of by a dedicated remote call.
 */
package kd.macc.faf.olap.driver.epm;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.faf.enums.OlapFromServiceEnum;
import kd.macc.faf.olap.OlapConnectionInformation;
import kd.macc.faf.olap.OlapServerBaseMetaInfo;
import kd.macc.faf.olap.OlapServerDimMemberMetaInfo;
import kd.macc.faf.olap.OlapServerDimemsionMetaInfo;
import kd.macc.faf.olap.driver.OlapDeserialize;
import kd.macc.faf.olap.driver.OlapRequest;
import kd.macc.faf.util.IDataMServiceUtil;

public class EpmOlapRequest implements OlapRequest<EpmOlapRequestParam> {

    private final static Log logger = LogFactory.getLog(EpmOlapRequest.class);

    @Override
    public Map<String, OlapServerDimemsionMetaInfo> loadModuleAllDimensionMetas(EpmOlapRequestParam param) {
        IDataMServiceUtil.throwException(param.getModuleId() == null);
        if (param.getDatasetId() == null) {
            // Writes 0 back into param, so a later call with the same object sends 0 rather than
            // null.
            param.setDatasetId(0L);
        }
        try {
            Map<String, String> bizServiceReturnValue = invokeEpmBizServiceEx(
                    null,
                    "loadModuleAllDimensionMetas",
                    param.getModuleId(), param.getDatasetId());
            Map<String, OlapServerDimemsionMetaInfo> map =
                    OlapDeserialize.deserializeOlapServerDimemsionMetaInfoMap(bizServiceReturnValue,
                            OlapServerDimemsionMetaInfo.class);
            return map;
        } catch (Exception e) {
            logger.error(String.format("[epm] Call loadModuleAllDimensionMetas error,param: moduleId=%s",
                    param.getModuleId()));
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));

        }
    }

    @Override
    public OlapServerDimemsionMetaInfo loadDimension(EpmOlapRequestParam param) {
        IDataMServiceUtil.throwException(param.getModuleId() == null
                || param.getDimNumber() == null);
        try {
            // Here the class is given, so the single reply is returned already typed as
            // OlapServerDimemsionMetaInfo.
            return invokeEpmBizServiceEx(OlapServerDimemsionMetaInfo.class,
                    "loadModuleDimensionMeta",
                    param.getModuleId(), param.getDimNumber());
        } catch (Exception e) {
            logger.error(String.format("[epm] Call loadModuleAllDimensionMetas error,param: moduleId=%s,dimNumber=%s",
                    param.getModuleId(),
                    param.getDimNumber()));
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        }
    }


    @Override
    public Map<String, OlapServerDimMemberMetaInfo> loadDimensionMembers(EpmOlapRequestParam param) {
        IDataMServiceUtil.throwException(param.getModuleId() == null
                || param.getDimensionEntityName() == null
                || param.getDimId() == null);
        if (param.getDatasetId() == null) {
            param.setDatasetId(0L);
        }
        try {
            // Unlike the BCM variant, no view id is sent; the dataset id is the last argument.
            Map<String, String> bizServiceReturnValue = invokeEpmBizServiceEx(
                    null,
                    "loadDimensionMembers",
                    param.getModuleId(),
                    param.getDimensionEntityName(),
                    param.getDimId(), param.getDatasetId());
            Map<String, OlapServerDimMemberMetaInfo> map =
                    OlapDeserialize.deserializeOlapServerDimemsionMetaInfoMap(bizServiceReturnValue,
                            OlapServerDimMemberMetaInfo.class);
            return map;
        } catch (Exception e) {
            logger.error(String.format("[epm] Call loadModuleAllDimensionMetas error,param: moduleId=%s,dimensionEntityName=%s,datasetId=%s",
                    param.getModuleId(),
                    param.getDimensionEntityName(),
                    param.getDatasetId()));
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));

        }
    }

    @Override
    public Set<String> changeIdToNumber(EpmOlapRequestParam param,
                                        Set<Long> ids) {
        IDataMServiceUtil.throwException(param.getModuleId() == null
                || param.getDimensionEntityName() == null
                || param.getDimId() == null
                || ids == null);
        if (param.getDatasetId() == null) {
            param.setDatasetId(0L);
        }
        // Fetches every member of the dimension through loadDimensionMembers, so the guards and
        // error handling of that method apply here too.
        Map<String, OlapServerDimMemberMetaInfo> stringOlapServerDimMemberMetaInfoMap = loadDimensionMembers(param);
        // Keeps members whose id is in ids and collects their numbers; e.g. members {1:A, 2:B,
        // 3:C} with ids {2, 9} give {B}, and an empty ids set gives an empty result.
        return stringOlapServerDimMemberMetaInfoMap.values().stream().filter(p -> ids.contains(p.getId()))
                .map(OlapServerBaseMetaInfo::getNumber).collect(Collectors.toSet());
    }

    @Override
    public OlapConnectionInformation getOlapConnectionInformation(EpmOlapRequestParam param) {
        //datasetId=*****
        IDataMServiceUtil.throwException(param.getDatasetId() == null);
        // datasetId alone identifies the connection here and is not defaulted, so the guard above
        // is what handles a null; the reply is tagged with OlapFromServiceEnum.EPM.
        return new OlapConnectionInformation(invokeEpmBizServiceEx(
                null,
                "getOlapConnectionInformation",
                param.getDatasetId()), OlapFromServiceEnum.EPM);
    }

    public static <T> T invokeEpmBizServiceEx(Class<T> jsonObjectClassType, String methodName, Object... supportParameterTypes) {
        try {
            return IDataMServiceUtil.invokeBizService(jsonObjectClassType, "epm", "eb", "MPOlapService", methodName, supportParameterTypes);
        } catch (Exception e) {
            // Same unwrapping as the BCM helper: the cause's message wins when a cause exists.
            throw new KDBizException(e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
        }
    }

}
