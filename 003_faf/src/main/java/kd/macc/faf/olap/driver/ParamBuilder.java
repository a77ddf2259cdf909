/*
 * Builds the service-specific OLAP request parameter, either empty or filled from a JSON string.
 * EPM and BCM each get their own subclass. Any other source value, including null, raises a
 * business exception.
 */
package kd.macc.faf.olap.driver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.macc.faf.enums.OlapFromServiceEnum;
import kd.macc.faf.olap.driver.bcm.BcmOlapRequestParam;
import kd.macc.faf.olap.driver.epm.EpmOlapRequestParam;

public class ParamBuilder {
    public static OlapRequestParam getParam(OlapFromServiceEnum olapFromServiceEnum,String paramsrc){
        JSONObject paramObj = JSON.parseObject(paramsrc);
        if(olapFromServiceEnum == OlapFromServiceEnum.EPM){
            
            EpmOlapRequestParam olapRequestParam = new EpmOlapRequestParam();
            // The EPM keys are system, model and dataset. fastjson's getLong returns null for an
            // absent key, so a missing key leaves that field null.
            olapRequestParam.setModuleId(paramObj.getLong("system"));
            olapRequestParam.setModelId(paramObj.getLong("model"));
            olapRequestParam.setDatasetId(paramObj.getLong("dataset"));

            return olapRequestParam;
        }else if(olapFromServiceEnum == OlapFromServiceEnum.BCM){
            BcmOlapRequestParam olapRequestParam = new BcmOlapRequestParam();
            // The BCM keys are system, orgview and cube, and the cube is kept as a string rather
            // than an id.
            olapRequestParam.setModuleId(paramObj.getLong("system"));
            olapRequestParam.setOrgViewId(paramObj.getLong("orgview"));
            olapRequestParam.setCubeCatelog(paramObj.getString("cube"));

            return olapRequestParam;
        }
        // Reached for any source other than EPM or BCM, after the JSON has already been parsed.
        throw new KDBizException(ResManager.loadKDString("获取参数失败","ParamBuilder_0","macc-faf-common"));
    }

    /**
     * Returns an unfilled parameter object for callers that set its fields themselves.
     */
    public static OlapRequestParam getParam(OlapFromServiceEnum olapFromServiceEnum){
        if(olapFromServiceEnum == OlapFromServiceEnum.EPM){
            return new EpmOlapRequestParam();
        }else if(olapFromServiceEnum == OlapFromServiceEnum.BCM){
            return new BcmOlapRequestParam();
        }
        throw new KDBizException(ResManager.loadKDString("获取参数失败","ParamBuilder_0","macc-faf-common"));
    }
}
