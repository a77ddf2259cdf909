/*
 * Serializable carrier of the ids and names that DatasourceServiceHelper reads to load a
 * dimension, its members or a member scope.
 */
package kd.macc.faf.datasource.dto;

import java.io.Serializable;

public class LoadMemberDTO implements Serializable {
    
    private static final long serialVersionUID = -5288862356317332140L;

    /**
     * Read only when loading members, as the OLAP org view id.
     */
    private Long orgViewId;
    /**
     * Sent to the OLAP request as its module id.
     */
    private Long modelId;
    private Long dimId;
    /**
     * Used by every helper call and also copied into DimensionFetchScope.
     */
    private String dimNumber;
    private String dimName;
    /**
     * Passed as the dimension entity name when loading members.
     */
    private String dimEntityName;
    private String scope;
    
    
    public Long getOrgViewId() {
        return orgViewId;
    }
    
    public void setOrgViewId(Long orgViewId) {
        this.orgViewId = orgViewId;
    }
    
    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }
    
    public Long getDimId() {
        return dimId;
    }
    
    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }
    
    public String getDimName() {
        return dimName;
    }
    
    public void setDimName(String dimName) {
        this.dimName = dimName;
    }
    
    public String getDimEntityName() {
        return dimEntityName;
    }
    
    public void setDimEntityName(String dimEntityName) {
        this.dimEntityName = dimEntityName;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }
    
}
