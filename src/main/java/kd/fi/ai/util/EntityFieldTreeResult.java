/*
 * Collects a flat list of nodes linked by parent id, and the ids of entity and entry nodes, which
 * are not fields.
 */
package kd.fi.ai.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;

/**
 * 实体字段树的节点（平铺，按 parentid 关联），及不是字段的节点（实体、分录）的标识
 */
public class EntityFieldTreeResult {
    private final List<TreeNode> nodes = new ArrayList<>();
    private final List<String> nonFields = new ArrayList<>();

    public List<TreeNode> getNodes() {
        return nodes;
    }

    public List<String> getNonFields() {
        return nonFields;
    }
}
