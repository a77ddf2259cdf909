/*
 * Adapts the OlapRequest contract to a remote BCM business service, so OLAP metadata can be
 * fetched per module: all dimensions, one dimension, a dimension's members, member numbers for
 * ids, and cube connection details. Each method first guards its required parameters through
 * IDataMServiceUtil.throwException, then forwards positional arguments to the shared
 * invokeBCMBizServiceEx helper. Map-shaped replies come back with string values and are turned
 * into typed meta objects by OlapDeserialize. Failures are logged with the request parameters and
 * rethrown as KDBizException; the class keeps no state beyond its logger.
 */
package kd.macc.faf.olap.driver.bcm;

import java.util.Map;
import java.util.Set;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.faf.enums.OlapFromServiceEnum;
import kd.macc.faf.olap.OlapConnectionInformation;
import kd.macc.faf.olap.OlapServerDimMemberMetaInfo;
import kd.macc.faf.olap.OlapServerDimemsionMetaInfo;
import kd.macc.faf.olap.driver.OlapDeserialize;
import kd.macc.faf.olap.driver.OlapRequest;
import kd.macc.faf.util.IDataMServiceUtil;

import org.jetbrains.annotations.NotNull;

public class BcmOlapRequest implements OlapRequest<BcmOlapRequestParam> {

    private final static Log logger = LogFactory.getLog(BcmOlapRequest.class);

    @Override
    public Map<String, OlapServerDimemsionMetaInfo> loadModuleAllDimensionMetas(@NotNull BcmOlapRequestParam param) {
        //moduleId=*****
        IDataMServiceUtil.throwException(param.getModuleId() == null);
        try {
            // The reply maps each key to a serialized meta string; passing null as the class
            // leaves T to be inferred as this Map.
            Map<String, String> bizServiceReturnValue = invokeBCMBizServiceEx(null,
                    "loadModuleAllDimensionMetas",
                    param.getModuleId());
            return OlapDeserialize.deserializeOlapServerDimemsionMetaInfoMap(bizServiceReturnValue, OlapServerDimemsionMetaInfo.class);
        } catch (Exception e) {
            logger.error(String.format("[bcm] Call loadModuleAllDimensionMetas error,param: moduleId=%s",
                    param.getModuleId()));
            // The ErrorCode carries an empty code and the underlying message, so callers see the
            // remote text rather than a generic one.
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        }
    }

    @Override
    public OlapServerDimemsionMetaInfo loadDimension(@NotNull BcmOlapRequestParam param) {
        //moduleId=*****,dimNumber=*****
        IDataMServiceUtil.throwException(param.getModuleId() == null
                || param.getDimNumber() == null);
        // There is no try block here, so a remote failure surfaces directly as the KDBizException
        // built by invokeBCMBizServiceEx, without the parameter log the other methods write.
        return invokeBCMBizServiceEx(OlapServerDimemsionMetaInfo.class,
                "loadModuleDimensionMeta",
                param.getModuleId(),
                param.getDimNumber());
    }

    @Override
    public Map<String, OlapServerDimMemberMetaInfo> loadDimensionMembers(@NotNull BcmOlapRequestParam param) {
        //ModuleId=******,ModuleViewId=****,DimensionEntityNumber=*****,DimensionId=*****
        IDataMServiceUtil.throwException(param.getModuleId() == null
                || param.getDimNumber() == null
                || param.getDimId() == null);
        Map<String, OlapServerDimMemberMetaInfo> map = null;
        try {
            // Arguments are positional and must match the remote method's signature; the trailing
            // null, null, false, null are passed as fixed values on every call.
            Map<String, String> bizServiceReturnValue = invokeBCMBizServiceEx(null,
                    "loadDimensionMembers",
                    param.getModuleId(),
                    param.getOrgViewId(),
                    param.getDimensionEntityName(),
                    param.getDimId(), null, null, false, null);
            map = OlapDeserialize.deserializeOlapServerDimemsionMetaInfoMap(bizServiceReturnValue, OlapServerDimMemberMetaInfo.class);
        } catch (Exception e) {
            logger.error(String.format("[FAF] call loadDimensionMembers error, params: moduleId=%s,viewId=%s,entity=%s,dimId=%s",
                    param.getModuleId(),
                    param.getOrgViewId(),
                    param.getDimensionEntityName(),
                    param.getDimId()));
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        }
        return map;
    }

    @Override
    public Set<String> changeIdToNumber(BcmOlapRequestParam param, Set<Long> ids) {
        //dimensionEntityName=*****,dimId=*****,ids=*****
        IDataMServiceUtil.throwException(param.getDimensionEntityName() == null
                || param.getDimId() == null
                || ids == null);
        Map<String, Long> longStringMap = null;
        try {
            longStringMap = invokeBCMBizServiceEx(null,
                    "loadDimensionMemberNumberId",
                    param.getDimensionEntityName(),
                    param.getDimId(),
                    ids, false);
            // Only the String keys of the reply are returned and their Long values are dropped; an
            // id for which the service returns no entry is simply absent from the set.
            return longStringMap.keySet();
        } catch (Exception e) {
            logger.error(String.format("[FAF] call loadDimensionMembers error, params: moduleId=%s,viewId=%s,entity=%s,dimId=%s",
                    param.getModuleId(),
                    param.getOrgViewId(),
                    param.getDimensionEntityName(),
                    param.getDimId()));
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        }
    }

    @Override
    public OlapConnectionInformation getOlapConnectionInformation(@NotNull BcmOlapRequestParam param) {
        //cubeCatelog=*****
        IDataMServiceUtil.throwException(param.getCubeCatelog() == null);
        // The raw reply is wrapped together with OlapFromServiceEnum.BCM so later code can tell
        // which source produced the connection; the second argument sent to the service is always
        // null.
        return new OlapConnectionInformation(invokeBCMBizServiceEx(null,
                "getOlapConnectionInformation",
                param.getCubeCatelog(),
                null),
                OlapFromServiceEnum.BCM);
    }

    /**
     * Not part of OlapRequest: moduleId is passed on unchecked, so a null reaches the service as
     * is, and failures are logged with their stack trace before being rethrown.
     */
    public String getModelNumber(Long moduleId) {
        try {
            return invokeBCMBizServiceEx(null,
                    "getModelNumber",
                    moduleId);
        } catch (Exception e) {
            logger.error(String.format("[FAF] call getModelNumber error, params: moduleId=%s", moduleId), e);
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        }
    }

    /**
     * 调用bcm服务，异常时抛出原始异常信息，不统一封装
     *
     * @param <T>                   T
     * @param jsonObjectClassType   如果返回json对象，则类型
     * @param methodName            方法
     * @param supportParameterTypes params
     * @return 调用结果
     */
    public static <T> T invokeBCMBizServiceEx(Class<T> jsonObjectClassType, String methodName, Object... supportParameterTypes) {
        try {
            return IDataMServiceUtil.invokeBizService(jsonObjectClassType, "fi", "bcm", "BCMToFSAMsService", methodName, supportParameterTypes);
        } catch (Exception e) {
            // Unwraps one level: when a cause exists its message replaces the wrapper's text,
            // otherwise the exception's own message is used; the original exception object is not
            // attached.
            throw new KDBizException(e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
        }
    }
}
