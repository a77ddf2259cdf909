/*
 * Static helpers for dimension data. Two of them copy fields of a LoadMemberDTO into a
 * BcmOlapRequestParam and call BcmOlapRequest directly, and one turns selected rows into a
 * DimensionFetchScope. Each call builds a fresh request object, so no state is shared between
 * calls.
 */
package kd.macc.faf.datasource;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.macc.faf.datasource.dto.DimensionFetchScope;
import kd.macc.faf.datasource.dto.LoadMemberDTO;
import kd.macc.faf.datasource.dto.MemberScope;
import kd.macc.faf.olap.OlapServerDimMemberMetaInfo;
import kd.macc.faf.olap.OlapServerDimemsionMetaInfo;
import kd.macc.faf.olap.driver.bcm.BcmOlapRequest;
import kd.macc.faf.olap.driver.bcm.BcmOlapRequestParam;

/**
 * @desc: 数据源接口服务，直接调用olap接口
 */
public class DatasourceServiceHelper {
    
    
    public static OlapServerDimemsionMetaInfo loadDimension(LoadMemberDTO dto) {
        BcmOlapRequestParam requestParam = new BcmOlapRequestParam();
        // Only the model id and dimension number are sent to load the dimension itself, and the
        // model id goes into the module id field.
        requestParam.setModuleId(dto.getModelId());
        requestParam.setDimNumber(dto.getDimNumber());
        return new BcmOlapRequest().loadDimension(requestParam);
    }
    
    public static Map<String, OlapServerDimMemberMetaInfo> loadDimensionMembers(LoadMemberDTO dto) {
        BcmOlapRequestParam requestParam = new BcmOlapRequestParam();
        requestParam.setModuleId(dto.getModelId());
        // Loading members also needs the org view, the dimension id and the dimension entity name.
        requestParam.setOrgViewId(dto.getOrgViewId());
        requestParam.setDimNumber(dto.getDimNumber());
        requestParam.setDimId(dto.getDimId());
        requestParam.setDimensionEntityName(dto.getDimEntityName());
        return new BcmOlapRequest().loadDimensionMembers(requestParam);
    }

    /**
     * 构建成员取值范围
     */
    public static DimensionFetchScope buildMemberFetchScope(LoadMemberDTO dto, DynamicObjectCollection selected) {
        DimensionFetchScope scope = new DimensionFetchScope();
        scope.setDimNumber(dto.getDimNumber());
        // Each row must hold id, parent, number, name and scope, all read as strings. Rows keep
        // their order, and an empty collection gives a scope with no members.
        for (DynamicObject obj : selected) {
            MemberScope memberScope = new MemberScope();
            memberScope.setId(obj.getString("id"));
            memberScope.setParent(obj.getString("parent"));
            memberScope.setNumber(obj.getString("number"));
            memberScope.setName(obj.getString("name"));
            memberScope.setScope(obj.getString("scope"));
            scope.getMembers().add(memberScope);
        }
        return scope;
    }
    
}
