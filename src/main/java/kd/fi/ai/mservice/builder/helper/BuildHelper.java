/*
 * Compile-time helpers for merging handler variables into the list of fields to query, and for
 * choosing the one entity whose rows all fields of a voucher entry can be read from.
 */
package kd.fi.ai.mservice.builder.helper;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityType;
import kd.bos.exception.KDBizException;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;

/**
 * 凭证生成编译阶段的公用方法
 */
public class BuildHelper {

    /** 把取数器用到的变量并入要查询的字段表；同一变量只留一个 */
    public static void AddVarsToFldList(Map<String, IVariableMode> fldList, Map<String, IVariableMode> vars) {
        if (vars == null) {
            return;
        }
        for (Map.Entry<String, IVariableMode> var : vars.entrySet()) {
            // The first mode registered for a variable is kept, and later duplicates are ignored.
            fldList.putIfAbsent(var.getKey(), var.getValue());
        }
    }

    /**
     * 两个字段所在实体的共同取数实体：一方为空取另一方；一方是另一方的上级时取下级（行更细的那个）；
     * 两个互不相属的分录不能一起取数。
     */
    public static EntityType ComparerEntity(EntityType entity1, EntityType entity2) {
        if (entity1 == null) {
            return entity2;
        }
        if (entity2 == null || entity1 == entity2) {
            return entity1;
        }
        // With a header H, an entry E under H and a sub-entry S under E, H and S give S, while two
        // entries both directly under H throw.
        if (isAncestor(entity1, entity2)) {
            return entity2;
        }
        if (isAncestor(entity2, entity1)) {
            return entity1;
        }
        throw new KDBizException(String.format("字段分别来自分录“%s”和“%s”，不能在同一凭证分录中取数。", entity1.getName(), entity2.getName()));
    }

    private static boolean isAncestor(EntityType ancestor, EntityType entity) {
        IDataEntityType p = entity.getParent();
        while (p != null) {
            if (p == ancestor) {
                return true;
            }
            // The walk stops at a parent that is not an EntityType, so only entity types count as
            // ancestors.
            p = p instanceof EntityType ? ((EntityType) p).getParent() : null;
        }
        return false;
    }
}
