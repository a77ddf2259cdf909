// Stand-in for the Kingdee Cosmic platform's FormTreeBuilder: builds the field tree of an entity type for field pickers.
package kd.bos.metadata.treebuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;

public class FormTreeBuilder {

    public static final String BILL_HEAD = "billhead";

    private FormTreeBuilder() {
    }

    /**
     * Root (the entity) -> "billhead" with the head fields (ids are field names; base data fields carry their
     * own fields below as "field.sub") and, when asked, one node per entry with its fields.
     */
    public static TreeNode buildDynamicPropertyTree(MainEntityType entityType, PropTreeBuildOption option) {
        String entityName = option.getCurrentEntity() != null ? option.getCurrentEntity() : entityType.getName();
        TreeNode root = new TreeNode(null, entityName, text(entityType));
        TreeNode head = new TreeNode(entityName, BILL_HEAD, "单据头");
        root.addChild(head);
        if (option.isIncludePKField()) {
            head.addChild(new TreeNode(BILL_HEAD, entityType.getPrimaryKeyName(), "内码"));
        }
        addFields(head, entityType, "", option);
        if (option.isIncludeChildEntity()) {
            for (IDataEntityProperty p : entityType.getProperties()) {
                if (p instanceof EntryProp) {
                    TreeNode entry = new TreeNode(entityName, p.getName(), p.getDisplayName().toString());
                    root.addChild(entry);
                    String prefix = option.isIncludeEntryEntityAsKeyPrefix() ? p.getName() + "." : "";
                    addFields(entry, ((EntryProp) p).getItemType(), prefix, option);
                }
            }
        }
        return root;
    }

    private static void addFields(TreeNode parent, DynamicObjectType type, String prefix, PropTreeBuildOption option) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp || p.getName().equals(type.getPrimaryKeyName())) {
                continue;
            }
            if (option.isOnlyPhysicsField() && (p.getAlias() == null || p.getAlias().trim().isEmpty())) {
                continue;
            }
            String id = prefix + p.getName();
            TreeNode node = new TreeNode(parent.getId(), id, p.getDisplayName().toString());
            parent.addChild(node);
            if (p instanceof BasedataProp) {
                addBasedataFields(node, (BasedataProp) p, id, option);
            }
        }
    }

    private static void addBasedataFields(TreeNode node, BasedataProp prop, String id, PropTreeBuildOption option) {
        if (option.isIncludeBDPropPK()) {
            node.addChild(new TreeNode(id, id + ".id", "内码"));
        }
        DynamicObjectType refType = prop.getDynamicComplexPropertyType();
        if (refType == null) {
            return;
        }
        for (IDataEntityProperty sub : refType.getProperties()) {
            if (sub instanceof EntryProp || sub.getName().equals(refType.getPrimaryKeyName())) {
                continue;
            }
            if (!option.isIncludeAllMasterProps() && !"number".equals(sub.getName()) && !"name".equals(sub.getName())) {
                continue;
            }
            node.addChild(new TreeNode(id, id + "." + sub.getName(), sub.getDisplayName().toString()));
        }
    }

    /**
     * The filter columns of an entity: one map per field (fieldName, caption, entityNumber, fieldType) of the
     * selected entities (the bill head by the entity's name, entries by their names); base data fields also
     * give "field.number" and "field.name". Entry fields are named "entry.field".
     */
    public static List<Map<String, Object>> buildFilterColumns(MainEntityType entityType, FilterFieldBuildOption option) {
        List<Map<String, Object>> cols = new ArrayList<>();
        List<String> selected = option.getSelectedEntity();
        if (selected.isEmpty() || selected.contains(entityType.getName())) {
            addColumns(cols, entityType, entityType.getName(), "");
        }
        for (IDataEntityProperty p : entityType.getProperties()) {
            if (p instanceof EntryProp && (selected.isEmpty() || selected.contains(p.getName()))) {
                addColumns(cols, ((EntryProp) p).getItemType(), p.getName(), p.getName() + ".");
            }
        }
        return cols;
    }

    private static void addColumns(List<Map<String, Object>> cols, DynamicObjectType type, String entityNumber, String prefix) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                continue;
            }
            cols.add(column(prefix + p.getName(), p.getDisplayName().toString(), entityNumber, p));
            if (p instanceof BasedataProp) {
                cols.add(column(prefix + p.getName() + ".number", p.getDisplayName() + ".编码", entityNumber, p));
                cols.add(column(prefix + p.getName() + ".name", p.getDisplayName() + ".名称", entityNumber, p));
            }
        }
    }

    private static Map<String, Object> column(String fieldName, String caption, String entityNumber, IDataEntityProperty p) {
        Map<String, Object> col = new LinkedHashMap<>();
        col.put("fieldName", fieldName);
        col.put("caption", caption);
        col.put("entityNumber", entityNumber);
        col.put("fieldType", p.getClass().getSimpleName());
        return col;
    }

    private static String text(MainEntityType type) {
        return type.getDisplayName() != null ? type.getDisplayName().toString() : type.getName();
    }
}
