/*
 * Offers two helpers for conditions: building an entity's field tree for picking filter fields,
 * and normalising stored condition JSON. The tree is built from the entity's physical properties,
 * cut down to the requested head fields, then pruned of the blank-alias paths that PropBuilder
 * reports. compatibilityJsonText is what BusinessCRCondition calls before it deserialises a
 * CRCondition.
 */
package kd.macc.faf.bservice;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;

public class FAFBasicBusinessServiceHelper {

    public static TreeNode buildDynamicPropertyTree(String entityNumber, Set<String> containFields) {
        PropTreeBuildOption option = new PropTreeBuildOption();
        option.setCurrentEntity(entityNumber);
        option.setIncludeChildEntity(false);// 默认包括基础资料属性不要再展开了
        option.setIncludeBDPropPK(true);
        option.setIncludePKField(true);// 包括id
        option.setOnlyPhysicsField(true);// 只找物理属性
        option.setIncludeAllMasterProps(true);
        option.setIncludeEntryEntityAsKeyPrefix(false);// 分录字段前缀从这里设置,不需要处理先
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
        TreeNode root = FormTreeBuilder.buildDynamicPropertyTree(mainType, option);
        // Only the root and the head container node are disabled here; field nodes keep their
        // default state.
        root.setDisabled(true);
        TreeNode headNode = root.getTreeNode("billhead");
        headNode.setDisabled(true);
        List<TreeNode> headNodeChildren = headNode.getChildren();
        // A null containFields keeps every head field; a non-null set keeps only children whose id
        // it holds, so an empty set removes them all.
        if (containFields != null) {
            headNodeChildren.removeIf(node -> !(containFields.contains(node.getId())));
        }
        Set<String> aliasBankFields = new PropBuilder(mainType).getAliasBankFields();
        // At each visited node, drops any child whose id is one of the blank-alias paths, such as
        // a basedata field without an alias.
        headNode.iterate(4, treeNode -> {
            if (treeNode.getChildren() != null) {
                treeNode.getChildren().removeIf(node -> aliasBankFields.contains(node.getId()));
            }
        });
        return root;
    }

    /**
     * 兼容过滤条件串：未初始化（不含initialized）的串作为filterString包装成CRCondition后重新序列化
     *
     * @param complexJson 过滤条件串
     * @return 兼容后的json串
     */
    public static String compatibilityJsonText(String complexJson) {
        // Blank input returns null. The input must parse as a JSON object; a parse failure or any
        // other exception is rethrown as KDBizException with the original message.
        if (StringUtils.isNotBlank(complexJson)) {
            try {
                Map map = SerializationUtils.fromJsonString(complexJson, Map.class);
                if (map.containsKey("initialized")) {
                    return complexJson;
                }
                // Without the initialized key, the whole input becomes the filter string of a new
                // CRCondition, which is initialised and re-serialised so this branch returns the
                // initialised form.
                CRCondition formulaObj = new CRCondition();
                formulaObj.setFilterString(complexJson);
                formulaObj.beginInit();
                formulaObj.endInit();
                return SerializationUtils.toJsonString(formulaObj);
            } catch (Exception ex) {
                throw new KDBizException(ex.getMessage());
            }
        }
        return null;
    }
}
