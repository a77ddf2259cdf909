package kd.macc.faf.engine.task.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.dto.MappingRelationShipDTO;
import kd.macc.faf.enums.DimensionSelectTypeEnum;
import kd.macc.faf.helper.FAFSyncDataSchemeHelper;

/**
 * 取数任务构建：读取取数方案的维度映射关系
 */
public class FAFDataSyncTaskBuilder {

    private FAFDataSyncTaskBuilder() {
    }

    /**
     * 取数方案中按“映射关系”取值的维度，各自的映射关系（来源成员组合 -> 目标维度成员）
     *
     * @param schemeId 取数方案（pa_syncdataschema）id
     */
    public static List<MappingRelationShipDTO> buildMappingRelationShip(long schemeId) {
        DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache(schemeId, "pa_syncdataschema");
        List<MappingRelationShipDTO> list = new ArrayList<>(2);
        if (scheme == null) {
            return list;
        }
        for (DynamicObject row : scheme.getDynamicObjectCollection("dimensionmapentry")) {
            DynamicObject mapping = row.getDynamicObject("mappingrelationship");
            if (mapping == null || !DimensionSelectTypeEnum.MAPPING.getCode().equals(row.getString("dimensionselecttype"))) {
                continue;
            }
            String targetDim = row.getDynamicObject("dimension").getString("number");
            list.add(FAFSyncDataSchemeHelper.buildMappingRelationShip(mapping.getPkValue(), targetDim, Collections.emptyMap()));
        }
        return list;
    }
}
