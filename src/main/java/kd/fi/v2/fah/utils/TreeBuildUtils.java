package kd.fi.v2.fah.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.tree.TreeNode;

/**
 * Nodes of the field tree of a bill. Under the bill: the header group ("headField") and the
 * entries; under those their fields; under a base data field the fields of its base data, down
 * to maxLevel levels. A field node's id is its key, after the path of the base data fields above
 * it ("material.group.number").
 */
public class TreeBuildUtils {
    public static final String HEAD_FIELD = "headField";

    /**
     * The children of the node parentId. With top, the header group and the entries of the type
     * (only entryNumber when one is named); otherwise the fields of the type, their ids prefixed
     * with prefix. Fields in filterField are left out. A field is listed when it is of
     * fieldClassType, refers to basePropType and, with needFilterOrg, is an organization, when
     * these are given; a base data field that may still be opened (level + 1 < maxLevel) is
     * listed as well, to reach such fields below it.
     */
    public static List<TreeNode> getTreeNodesByParent(String parentId, EntityType type, String prefix, int level,
            int maxLevel, Set<String> filterField, Class<?> fieldClassType, String basePropType, boolean top,
            String entryNumber, boolean needFilterOrg) {
        List<TreeNode> nodes = new ArrayList<>();
        if (type == null) {
            return nodes;
        }
        if (top) {
            TreeNode head = new TreeNode(parentId, HEAD_FIELD, ResManager.loadKDString("单据头", "TreeBuildUtils_0", "fi-ai-common"));
            head.setChildren(new ArrayList<>());
            nodes.add(head);
            for (Map.Entry<String, EntityType> entry : type.getAllEntities().entrySet()) {
                EntityType entryType = entry.getValue();
                if (entryType == type || entryType instanceof LinkEntryType
                        || StringUtils.isNotEmpty(entryNumber) && !entryNumber.equals(entry.getKey())) {
                    continue;
                }
                TreeNode node = new TreeNode(parentId, entry.getKey(), entryType.getDisplayName().getLocaleValue());
                node.setChildren(new ArrayList<>());
                nodes.add(node);
            }
            return nodes;
        }
        for (IDataEntityProperty prop : type.getProperties()) {
            DynamicProperty dp = (DynamicProperty) prop;
            if (dp.getItemType() != null || "id".equals(prop.getName()) || "seq".equals(prop.getName())) {
                continue;
            }
            String id = StringUtils.isEmpty(prefix) ? prop.getName() : prefix + "." + prop.getName();
            if (filterField != null && filterField.contains(id)) {
                continue;
            }
            boolean basedata = prop instanceof BasedataProp;
            boolean openable = basedata && level + 1 < maxLevel;
            if (!fits(prop, fieldClassType, basePropType, needFilterOrg) && !openable) {
                continue;
            }
            TreeNode node = new TreeNode(parentId, id, prop.getDisplayName().getLocaleValue());
            if (openable) {
                node.setChildren(new ArrayList<>());
            } else {
                node.setLeaf(true);
            }
            nodes.add(node);
        }
        return nodes;
    }

    private static boolean fits(IDataEntityProperty prop, Class<?> fieldClassType, String basePropType, boolean needFilterOrg) {
        if (fieldClassType != null && !fieldClassType.isInstance(prop)) {
            return false;
        }
        if (StringUtils.isNotEmpty(basePropType)
                && !(prop instanceof BasedataProp && basePropType.equals(((BasedataProp) prop).getBaseEntityId()))) {
            return false;
        }
        return !needFilterOrg || prop instanceof OrgProp
            || prop instanceof BasedataProp && "bos_org".equals(((BasedataProp) prop).getBaseEntityId());
    }
}
