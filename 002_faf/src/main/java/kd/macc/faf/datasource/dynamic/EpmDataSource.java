/*
 * Wraps a data source record that reads from an epm_model through the OLAP request layer. As in
 * BcmDataSource, the model's primary key sits under "system" in the paramsrc_tag JSON, and the
 * model number is cached after one lookup that finds it. getAllEpmDimensionIds turns the same
 * setting into an OLAP request parameter and collects the ids of all dimensions the service
 * reports.
 */
package kd.macc.faf.datasource.dynamic;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.macc.faf.enums.OlapFromServiceEnum;
import kd.macc.faf.olap.OlapServerBaseMetaInfo;
import kd.macc.faf.olap.OlapServerDimemsionMetaInfo;
import kd.macc.faf.olap.driver.OlapRequestParam;
import kd.macc.faf.olap.driver.ParamBuilder;
import kd.macc.faf.olap.driver.RequestFactoryBuilder;

public class EpmDataSource extends DataSource {

    private static final long serialVersionUID = -5307642069066197967L;

    private String modelNum;

    public EpmDataSource(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    public String getModelNum() {
        // A missing epm_model row throws and leaves modelNum null, so each later call queries
        // again.
        if (this.modelNum == null) {
            Map<String, Object> settingMap = this.getParamsSettingMap();
            Object sytemPkvalue = settingMap.get("system");
            QFilter qFilter = new QFilter("id", "=", sytemPkvalue);
            try (DataSet dataSet = ORM.create().queryDataSet("EpmDataSource_orm", "epm_model", "number", qFilter.toArray(), null, 1)) {
                Iterator<Row> iterator = dataSet.iterator();
                if (iterator.hasNext()) {
                    this.modelNum = iterator.next().getString("number");
                    return this.modelNum;
                }
            }
            throw new KDBizException("EpmDataSource not find modelNum");
        }
        return this.modelNum;
    }

    /**
     * 关联同步系统
     */
    public Object getImportSystemId() {
        // Reparses the setting JSON on every call, and throws if paramsrc_tag is empty.
        Map<String, Object> settingMap = this.getParamsSettingMap();
        return settingMap.get("system");
    }

    private Map<String, Object> getParamsSettingMap() {
        String setting = this.getDynamic().getString("paramsrc_tag");
        if (ObjectUtils.isEmpty(setting)) {
            throw new KDBizException("datasource setting params is empty.");
        }
        return SerializationUtils.fromJsonString(setting, Map.class);
    }

    public Set<Long> getAllEpmDimensionIds() {
        // The record's type code is looked up as an OLAP service code; a type with no matching
        // service gives an empty set, and no request is made.
        OlapFromServiceEnum olapFromServiceEnum =  OlapFromServiceEnum.getEnum(getType().getCode());
        if (olapFromServiceEnum == null) {
            return Collections.emptySet();
        }
        String setting = this.getDynamic().getString("paramsrc_tag");
        OlapRequestParam olapParam =  ParamBuilder.getParam(olapFromServiceEnum, setting);
        // The factory is given a function that ignores its argument and returns the parameter
        // built just above.
        Map<String, OlapServerDimemsionMetaInfo> allDim =  RequestFactoryBuilder.getAllDim(olapFromServiceEnum, param -> olapParam);
        // The ids are collected into a set, so dimensions sharing an id count once.
        return allDim.values().stream().map(OlapServerBaseMetaInfo::getId).collect(Collectors.toSet());
    }

    @Override
    public String getEntityNumber() {
        return OlapFromServiceEnum.EPM.getCode();
    }
}
