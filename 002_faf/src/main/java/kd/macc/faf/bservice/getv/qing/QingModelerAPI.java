/*
 * Gathers the dimensions and filters for one light-modeler metric query and sends it through a BOS
 * service dispatch. A caller creates an instance, calls addDimension for each dimension sync, then
 * calls getMetricDataSet. Each addDimension records the sync, adds a request dimension named after
 * its modeler field and appends that sync's filter items. The sync's in, not-in and variable
 * values must therefore be set before it is added. The response is wrapped as a
 * QingModelerDataSet.
 */
package kd.macc.faf.bservice.getv.qing;

import com.kingdee.bos.qing.modeler.api.ApiResponse;
import com.kingdee.bos.qing.modeler.api.request.Dimension;
import com.kingdee.bos.qing.modeler.api.request.ModelFilterItem;
import com.kingdee.bos.qing.modeler.api.request.QueryMetricParams;
import com.kingdee.bos.qing.modeler.api.response.ModelDataSet;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.LogFactory;
import kd.bos.login.service.DispatchServiceHelper;
import kd.macc.faf.common.FAFUtils;

public class QingModelerAPI {

    /**
     * A single params object that getMetricDataSet fills in place before the call.
     */
    private final QueryMetricParams params = new QueryMetricParams();
    private final List<QingGetVDimensionSync> getVDimensions = new ArrayList<>();
    private final List<ModelFilterItem> filterItems = new ArrayList<>(10);

    private List<Dimension> dimensions;


    private QingModelerAPI() {
    }

    public static QingModelerAPI create() {
        return new QingModelerAPI();
    }


    private List<Dimension> getDimensions(){
        if (dimensions == null){
            dimensions = new ArrayList<>();
        }
        return dimensions;
    }

    public List<QingGetVDimensionSync> getGetVDimensions() {
        return getVDimensions;
    }

    public void addDimension(QingGetVDimensionSync getVDimensionSync) {
        this.getVDimensions.add(getVDimensionSync);
        com.kingdee.bos.qing.modeler.api.request.Dimension dimension = new com.kingdee.bos.qing.modeler.api.request.Dimension();
        dimension.setDimensionName(getVDimensionSync.getQingDimensionName());
        getDimensions().add(dimension);
        // Filters are computed at add time, so values set on the sync afterwards do not reach the
        // query.
        filterItems.addAll(getVDimensionSync.getModelFilterItems());
    }

    public QingModelerDataSet getMetricDataSet(String qingModelNumber, List<String> qingIndexList){
        params.setNumber(qingModelNumber);
        params.setDimensions(getDimensions());
        params.setFilters(filterItems);
        params.setMetricIds(qingIndexList);
        return new QingModelerDataSet(invoke("getMetricDataSet"));
    }

    private ModelDataSet invoke(String api) {

        LogFactory.getLog(QingModelerAPI.class).info("QingModelerAPI.invoke.params {}", SerializationUtils.toJsonString(api));
        // Calls the named method on the qing_modeler app's QingModelerExternalService, passing the
        // params object as its only argument.
        ApiResponse<ModelDataSet> response = FAFUtils.cast(DispatchServiceHelper.invokeBOSServiceByAppId("qing_modeler", "QingModelerExternalService", api, new Object[]{params}));
        // Any code other than success is logged with the full response and raised as a business
        // exception carrying the modeler message.
        if (ApiResponse.ApiCode.SUCCESS.getCode() != response.getCode()) {
            LogFactory.getLog(QingModelerAPI.class).info("QingModelerAPI.invoke.response {}", SerializationUtils.toJsonString(response));
            throw new KDBizException(new ErrorCode("faf.exception", String.format("qingmodeler.return: %s", response.getMessage())), new Object[0]);
        }


        ModelDataSet modelDataSet = response.getData();

        return modelDataSet;
    }

}
