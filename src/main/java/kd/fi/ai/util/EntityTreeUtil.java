/*
 * Builds field-choice trees for an entity in two ways. The option-driven getEntityFieldNodes
 * returns a flat node list: the entity, head fields, entries with their fields, and number and
 * name subnodes under reference fields. buildBillTree links such a list by parent id. The
 * map-driven getEntityFieldNodes instead takes the groups TreeBuildUtils offers and searches each
 * group's fields recursively, keeping matches on the search text and their ancestors. fieldText
 * supplies captions here and to DapEntityTypeUtil.
 */
package kd.fi.ai.util;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.entity.property.BasedataProp;
import kd.fi.ai.ExpressionType;
import kd.fi.v2.fah.utils.TreeBuildUtils;

/**
 * 实体字段树：根节点为实体，其下为单据头字段和各分录，分录下为分录字段；
 * 基础资料字段下为其编码、名称（及 id）。节点标识即表达式里引用字段的写法，
 * 动态文本（摘要）中字段写作 {字段}。
 */
public class EntityTreeUtil {

    public static EntityFieldTreeResult getEntityFieldNodes(EntityFieldTreeOption option) {
        EntityFieldTreeResult result = new EntityFieldTreeResult();
        MainEntityType type = option.getEntityType();
        if (type == null) {
            return result;
        }
        TreeNode root = new TreeNode(null, type.getName(), text(type));
        root.setIsOpened(true);
        result.getNodes().add(root);
        // Entity and entry nodes are recorded as non-fields so the caller can tell them apart from
        // selectable fields.
        result.getNonFields().add(root.getId());
        addFields(type, root.getId(), option, result);
        if (option.isReadEntryEntity()) {
            for (IDataEntityProperty p : type.getProperties()) {
                DynamicObjectType itemType = ((DynamicProperty) p).getItemType();
                // With a non-null entry set, entries not named in it are skipped.
                if (itemType == null || option.getEntrySet() != null && !option.getEntrySet().contains(p.getName())) {
                    continue;
                }
                TreeNode entry = new TreeNode(root.getId(), p.getName(),
                    itemType instanceof EntityType ? text((EntityType) itemType) : p.getName());
                result.getNodes().add(entry);
                result.getNonFields().add(entry.getId());
                // Nodes added after this count are the entry's fields; with a field type filter,
                // an entry that gained none is removed again.
                int before = result.getNodes().size();
                addFields(itemType, entry.getId(), option, result);
                if (option.getFieldTypes() != null && result.getNodes().size() == before) {
                    // 分录没有所要类型的字段时不列出
                    result.getNodes().remove(entry);
                    result.getNonFields().remove(entry.getId());
                }
            }
        }
        return result;
    }

    private static void addFields(DynamicObjectType type, String parentId, EntityFieldTreeOption option,
                                  EntityFieldTreeResult result) {
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty dp = (DynamicProperty) p;
            // Entry properties and "seq" never become field nodes; entries get their own node in
            // the caller.
            if (dp.getItemType() != null || "seq".equals(p.getName())) {
                continue;
            }
            if ("id".equals(p.getName()) && !option.isIncludeID()) {
                continue;
            }
            // A field is kept when it is an instance of any listed class.
            if (option.getFieldTypes() != null && option.getFieldTypes().stream().noneMatch(t -> ((Class<?>) t).isInstance(p))) {
                continue;
            }
            // The id is the field name as expressions refer to it; with DynamicText, e.g. amount
            // becomes {amount}.
            TreeNode node = new TreeNode(parentId, fieldId(p.getName(), option.getExprType()), fieldText(dp));
            node.setLeaf(true);
            result.getNodes().add(node);
            // Reference fields get subnodes only when no type filter is set; e.g. a field material
            // with ids off gets material.number and material.name, or {material.number} and
            // {material.name} for dynamic text.
            if (dp.getRefEntity() != null && option.getFieldTypes() == null) {
                node.setLeaf(false);
                node.setIsOpened(false);
                String[][] subs = option.isIncludeID()
                    ? new String[][]{{"id", "ID"}, {"number", "编码"}, {"name", "名称"}}
                    : new String[][]{{"number", "编码"}, {"name", "名称"}};
                for (String[] sub : subs) {
                    TreeNode subNode = new TreeNode(node.getId(),
                        fieldId(p.getName() + "." + sub[0], option.getExprType()), fieldText(dp) + "." + refCaption(dp, sub));
                    subNode.setLeaf(true);
                    result.getNodes().add(subNode);
                }
            }
        }
    }

    private static String refCaption(DynamicProperty p, String[] sub) {
        DynamicProperty refProp = EntityMetadataCache.getDataEntityType(p.getRefEntity()).getProperty(sub[0]);
        // The referenced entity's own caption is used when it differs from the property name;
        // otherwise the fixed caption from the table.
        return refProp != null && !refProp.getName().equals(fieldText(refProp)) ? fieldText(refProp) : sub[1];
    }

    private static String fieldId(String name, ExpressionType exprType) {
        return exprType == ExpressionType.DynamicText ? "{" + name + "}" : name;
    }

    static String fieldText(DynamicProperty p) {
        // A missing or empty display name falls back to the property name, so every node has text.
        return p.getDisplayName() != null && !p.getDisplayName().toString().isEmpty() ? p.getDisplayName().toString() : p.getName();
    }

    private static String text(EntityType t) {
        return t.getDisplayName() == null ? t.getName() : t.getDisplayName().toString();
    }

    /** 把平铺的节点按 parentid 组成树，返回根节点。 */
    public static TreeNode buildBillTree(List<TreeNode> nodes) {
        Map<String, TreeNode> byId = new LinkedHashMap<>();
        // All nodes are indexed first so a child may come before its parent; with duplicate ids
        // the later node holds the index.
        for (TreeNode n : nodes) {
            byId.put(n.getId(), n);
        }
        TreeNode root = null;
        for (TreeNode n : nodes) {
            TreeNode parent = n.getParentid() == null ? null : byId.get(n.getParentid());
            if (parent != null) {
                parent.addChild(n);
            } else if (root == null) {
                root = n;
            }
        }
        return root == null ? new TreeNode() : root;
    }

    /**
     * 字段选择树的搜索结果：名称含 SearchText 的字段节点连同其上级节点，组成以实体为根的树。
     * 参数同字段选择树：entityType，以及可选的 dataType、needOrg、entryNumber、basePropType、maxLevel、filterField。
     */
    @SuppressWarnings("unchecked")
    public static TreeNode getEntityFieldNodes(Map<String, Object> param) {
        MainEntityType type = EntityMetadataCache.getDataEntityType((String) param.get("entityType"));
        // A missing SearchText becomes "", which every text contains, so the search then keeps all
        // nodes.
        String text = param.get("SearchText") == null ? "" : param.get("SearchText").toString();
        TreeNode root = new TreeNode(null, type.getName(), text(type));
        SearchParam sp = new SearchParam();
        sp.text = text;
        // Depth defaults to 4; a given maxLevel must be an Integer or the cast fails.
        sp.maxLevel = param.get("maxLevel") == null ? 4 : (int) param.get("maxLevel");
        sp.basePropType = (String) param.get("basePropType");
        sp.needOrg = "true".equalsIgnoreCase(String.valueOf(param.get("needOrg")));
        if (param.get("filterField") != null) {
            sp.filterField = new java.util.HashSet<>((java.util.Collection<String>) param.get("filterField"));
        }
        if (param.get("dataType") != null && !param.get("dataType").toString().isEmpty()) {
            try {
                // An unknown class name means no field class filter rather than an error.
                sp.fieldClass = Class.forName(param.get("dataType").toString());
            } catch (ClassNotFoundException e) {
                sp.fieldClass = null;
            }
        }
        String entryNumber = (String) param.get("entryNumber");
        for (TreeNode group : TreeBuildUtils.getTreeNodesByParent(root.getId(), type, "", 0, sp.maxLevel, sp.filterField,
                sp.fieldClass, sp.basePropType, true, entryNumber, sp.needOrg)) {
            // The head group maps to the entity itself, other groups to the entry with the same
            // id.
            EntityType groupType = TreeBuildUtils.HEAD_FIELD.equals(group.getId()) ? type : type.getAllEntities().get(group.getId());
            List<TreeNode> found = search(group.getId(), groupType, "", 0, sp);
            if (!found.isEmpty()) {
                group.setChildren(found);
                root.addChild(group);
            }
        }
        return root;
    }

    private static final class SearchParam {
        private String text;
        private int maxLevel;
        private java.util.Set<String> filterField;
        private Class<?> fieldClass;
        private String basePropType;
        private boolean needOrg;
    }

    private static List<TreeNode> search(String parentId, EntityType type, String prefix, int level, SearchParam sp) {
        List<TreeNode> out = new java.util.ArrayList<>();
        for (TreeNode node : TreeBuildUtils.getTreeNodesByParent(parentId, type, prefix, level, sp.maxLevel, sp.filterField,
                sp.fieldClass, sp.basePropType, false, null, sp.needOrg)) {
            List<TreeNode> below = new java.util.ArrayList<>();
            if (!node.isLeaf()) {
                // The last dotted segment of the node id is the property key, looked up on the
                // type being searched.
                String key = node.getId().substring(node.getId().lastIndexOf('.') + 1);
                IDataEntityProperty prop = type.findProperty(key);
                // Only base data fields are searched deeper, one level down, with the node id as
                // prefix for the child ids.
                if (prop instanceof BasedataProp) {
                    below = search(node.getId(), EntityMetadataCache.getDataEntityType(((BasedataProp) prop).getBaseEntityId()),
                        node.getId(), level + 1, sp);
                }
            }
            // A node stays when its text contains the search text or something below it matched;
            // && binds before ||.
            if (node.getText() != null && node.getText().contains(sp.text) || !below.isEmpty()) {
                if (!below.isEmpty()) {
                    node.setChildren(below);
                }
                out.add(node);
            }
        }
        return out;
    }
}
