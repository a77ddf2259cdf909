/*
 * Serializable holder of a dimension number and its chosen members with their scopes.
 * DatasourceServiceHelper.buildMemberFetchScope fills it, and it is rendered either as short
 * display text or as a JSON tag.
 */
package kd.macc.faf.datasource.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.macc.faf.datasource.ext.BCMMemberScopeEnum;

/**
 * 维度成员取值范围对象（分析模型用到）
 */
public class DimensionFetchScope implements Serializable {
    
    private static final long serialVersionUID = -3823589726904770159L;
    
    private String dimNumber;
    private List<MemberScope> members;
    
    
    public String getDimNumber() {
        return dimNumber;
    }
    
    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public void setMembers(List<MemberScope> members) {
        this.members = members;
    }
    
    public List<MemberScope> getMembers() {
        // Created lazily so callers can add members straight to the returned list, even after
        // setMembers(null).
        if (this.members == null) {
            this.members = new ArrayList<>();
        }
        return this.members;
    }
    
    public String toDescText() {
        List<MemberScope> memberList = this.getMembers();
        // Shows at most three members, each as its name and scope text.
        String memberListDesc = memberList.stream().limit(3)
            .map(m -> m.getName() + "：" + BCMMemberScopeEnum.getEnum(m.getScope()).getText())
            .collect(Collectors.joining("；"));

        // 超长格式化
        String cutedDesc = memberListDesc.substring(0, Math.min(memberListDesc.length(), 200));
        // Marks a cut with "...": five members, or a 250-character text cut to 200, both end in
        // it.
        if (memberList.size() > 3 || memberListDesc.length() > 200) {
            cutedDesc = cutedDesc + "...";
        }
        return cutedDesc;
    }
    
    public String toTagText() {
        List<MemberScope> memberList = this.getMembers();
        // No members yields an empty string instead of JSON.
        if (memberList.isEmpty()) {
            return "";
        }
        return SerializationUtils.toJsonString(this);
    }

}
