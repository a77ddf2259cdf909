/*
 * Runs one OLAP metadata or connection call against the EPM or BCM service. Each public method
 * picks the service's factory and has it create a request and a blank parameter object. The
 * caller's function then fills or replaces that parameter before the matching request method is
 * invoked with it. Factory, request and parameter are all created anew on each call, so no state
 * is shared between calls.
 */
package kd.macc.faf.olap.driver;

import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.macc.faf.enums.OlapFromServiceEnum;
import kd.macc.faf.olap.OlapConnectionInformation;
import kd.macc.faf.olap.OlapServerDimMemberMetaInfo;
import kd.macc.faf.olap.OlapServerDimemsionMetaInfo;
import kd.macc.faf.olap.driver.bcm.BcmRequestFactory;
import kd.macc.faf.olap.driver.epm.EpmRequestFactory;

/**
 * @Desc 请求构造器
 */
public class RequestFactoryBuilder {


    /**
     * Only EPM and BCM are supported; any other value, including null, throws before a request is
     * created.
     */
    private static RequestAbstractFactory<?> createFactory(OlapFromServiceEnum olapFromServiceEnum){
        if (OlapFromServiceEnum.EPM == olapFromServiceEnum){
            return new EpmRequestFactory();
        }
        if (OlapFromServiceEnum.BCM == olapFromServiceEnum){
            return new BcmRequestFactory();
        }
        throw  new KDBizException(ResManager.loadKDString("暂不支持该类型接口请求。","RequestFactoryBuilder_0", "macc-faf-common"));

    }

    private static Tuple2<OlapRequest,OlapRequestParam> getTuple2(OlapFromServiceEnum olapFromServiceEnum,Function<OlapRequestParam, OlapRequestParam> function){
        RequestAbstractFactory<?> factory = createFactory(olapFromServiceEnum);
        // The request and its parameter come from the same factory, so their service-specific
        // types match.
        OlapRequest request =  factory.createRequest();
        OlapRequestParam olapRequestParam = factory.createOlapRequestParam();
        // The function's return value replaces the factory's object, so a function may return a
        // new instance. If it returns null, the request receives null.
        olapRequestParam = function.apply(olapRequestParam);

        // t1 holds the request and t2 its prepared parameter; each public method below reads them
        // in that order.
        return new Tuple2<>(request,olapRequestParam);
    }

    public static Map<String, OlapServerDimemsionMetaInfo> getAllDim(OlapFromServiceEnum olapFromServiceEnum,Function<OlapRequestParam, OlapRequestParam> function){
        Tuple2<OlapRequest, OlapRequestParam> tuple2 = getTuple2(olapFromServiceEnum, function);
        // The result is keyed by string as produced by the service request.
        return tuple2.t1.loadModuleAllDimensionMetas(tuple2.t2);
    }
    public static OlapServerDimemsionMetaInfo getDimensioin(OlapFromServiceEnum olapFromServiceEnum,Function<OlapRequestParam, OlapRequestParam> function){
        Tuple2<OlapRequest, OlapRequestParam> tuple2 = getTuple2(olapFromServiceEnum, function);
        return tuple2.t1.loadDimension(tuple2.t2);
    }

    public static Map<String, OlapServerDimMemberMetaInfo> getAllMemberOfDim(OlapFromServiceEnum olapFromServiceEnum, Function<OlapRequestParam, OlapRequestParam> function){
        Tuple2<OlapRequest, OlapRequestParam> tuple2 = getTuple2(olapFromServiceEnum, function);
        return tuple2.t1.loadDimensionMembers(tuple2.t2);
    }

    public static Set<String> changeIdToNumber(OlapFromServiceEnum olapFromServiceEnum,Function<OlapRequestParam, OlapRequestParam> function,Set<Long> ids){
        Tuple2<OlapRequest, OlapRequestParam> tuple2 = getTuple2(olapFromServiceEnum, function);

        // ids are passed on with the prepared parameter unchanged; the mapping to numbers is done
        // by the service-specific request.
        return tuple2.t1.changeIdToNumber(tuple2.t2,ids);
    }

    public static OlapConnectionInformation getOlapConnectionInformation(OlapFromServiceEnum olapFromServiceEnum, Function<OlapRequestParam, OlapRequestParam> function){
        Tuple2<OlapRequest, OlapRequestParam> tuple2 = getTuple2(olapFromServiceEnum, function);
        // Returns the connection details the service request builds from the prepared parameter.
        return tuple2.t1.getOlapConnectionInformation(tuple2.t2);
    }
}
