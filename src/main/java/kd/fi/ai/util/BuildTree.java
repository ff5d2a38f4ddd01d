/*
 * Builds field trees of a source bill or business event for expression pickers, and turns stored
 * template expressions into readable captions. The entity type comes from the metadata cache for a
 * bill, or from AiEventMetaUtil for an event class id. The tree builders pass one
 * EntityFieldTreeOption to EntityTreeUtil, then trim or search the tree it returns. tranExpression
 * scans an expression with TOKEN and replaces each field path with captions found through
 * findField and the referenced entities. multiLangDesc decides whether a stored description is
 * shown or replaced by a fresh translation.
 */
package kd.fi.ai.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.fi.ai.ExpressionType;
import kd.fi.ai.VchTplExpression;

/**
 * 来源单据字段树的构建与表达式翻译（把表达式里的字段标识换成字段名称）
 */
public class BuildTree {
    /**
     * Matches double-quoted strings, single-quoted strings or dotted identifiers. Quoted strings
     * match whole, so a word inside quotes is never translated; in name = "a.b" the quoted part is
     * one token.
     */
    private static final Pattern TOKEN = Pattern.compile("\"[^\"]*\"|'[^']*'|[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)*");

    /** 来源单据的实体类型：业务事件时 sourceBill 为事件类 id，否则为单据标识。 */
    public static MainEntityType getMainEntityType(String sourceBill, boolean isEvent) {
        if (StringUtils.isBlank(sourceBill)) {
            return null;
        }
        // For an event, sourceBill must be a numeric id, or Long.valueOf throws.
        return isEvent ? AiEventMetaUtil.getEntityType(Long.valueOf(sourceBill)) : EntityMetadataCache.getDataEntityType(sourceBill);
    }

    /** 同 getMainEntityType，是否业务事件以文字 "true" 传入。 */
    public static MainEntityType getMainType(String isEvent, String id) {
        return getMainEntityType(id, "true".equalsIgnoreCase(isEvent));
    }

    /**
     * 当前语言的描述：保存的描述为空或就是自动翻译的文字时，按当前语言重新翻译；用户自己写的描述原样显示。
     */
    public static String multiLangDesc(String description, String exprTran, Supplier<String> translate) {
        // A description the user wrote, i.e. non-blank and different from the stored translation,
        // is returned as is. A blank one, or one equal to exprTran, is translated again.
        if (StringUtils.isNotBlank(description) && !description.equals(exprTran)) {
            return description;
        }
        String tran = null;
        // Any runtime failure of the translator is swallowed. Like a blank translation, it falls
        // back to the stored description, which may itself be blank or null.
        try {
            tran = translate.get();
        } catch (RuntimeException e) {
            // 翻译不了时用保存的文字
        }
        return StringUtils.isNotBlank(tran) ? tran : description;
    }

    public static String multiLangDesc(String description, Supplier<String> translate) {
        // With no stored translation, any non-blank description is kept and only a blank one is
        // translated.
        return multiLangDesc(description, null, translate);
    }

    /** 同上，描述为空时按当前语言翻译表达式。 */
    public static String multiLangDesc(String description, String expression, MainEntityType mainType) {
        // The translation runs inside the supplier, so a kept description never touches the
        // expression or the type.
        return multiLangDesc(description, () -> tranExpression(expression, mainType));
    }

    /** 翻译凭证模板表达式，来源为单据标识或业务事件类 id。 */
    public static String tranVchTplFormula(VchTplExpression expression, String sourceBill, boolean isEvent) {
        return tranVchTplFormula(expression, getMainEntityType(sourceBill, isEvent));
    }

    /** 翻译凭证模板表达式。 */
    public static String tranVchTplFormula(VchTplExpression expression, MainEntityType mainType) {
        if (expression == null) {
            return "";
        }
        return tranExpression(expression.getExpression(), mainType);
    }

    /**
     * 把表达式中的字段标识换成字段名称，例如 "amount*2" 为 "金额*2"、"customer.name" 为 "客户.名称"；
     * 函数名、常量字符串和不认识的标识原样保留。
     */
    public static String tranExpression(String expression, MainEntityType mainType) {
        if (StringUtils.isBlank(expression) || mainType == null) {
            // A null expression gives "". A blank expression, or a missing type, comes back
            // unchanged.
            return expression == null ? "" : expression;
        }
        Matcher m = TOKEN.matcher(expression);
        StringBuilder out = new StringBuilder();
        int last = 0;
        while (m.find()) {
            // Text between tokens, such as operators, spaces and numbers (which cannot start an
            // identifier), is copied unchanged.
            out.append(expression, last, m.start());
            String token = m.group();
            // A token followed directly by "(" is taken as a function name and kept. With a space
            // before the bracket it is looked up as a field instead.
            boolean call = m.end() < expression.length() && expression.charAt(m.end()) == '(';
            out.append(call || token.startsWith("\"") || token.startsWith("'") ? token : tranToken(token, mainType));
            last = m.end();
        }
        out.append(expression.substring(last));
        return out.toString();
    }

    private static String tranToken(String token, MainEntityType mainType) {
        // For "customer.name", "customer" is searched on the header and in every entry. If the
        // first part is an entry and more parts follow, the second part is looked up inside that
        // entry and the walk goes on from the third part.
        String[] parts = token.split("\\.");
        DynamicProperty prop = findField(mainType, parts[0]);
        int i = 1;
        if (prop != null && prop.getItemType() != null && parts.length > 1) {
            prop = prop.getItemType().getProperty(parts[1]);
            i = 2;
        }
        // A token that names no field, or that ends on an entry itself, is left as written.
        if (prop == null || prop.getItemType() != null) {
            return token;
        }
        StringBuilder out = new StringBuilder(EntityTreeUtil.fieldText(prop));
        DynamicProperty current = prop;
        for (; i < parts.length; i++) {
            // Each further part is looked up in the entity referenced by the previous field. Once
            // a part is not found, the later parts have no entity to search and fall back to
            // refCaption.
            DynamicProperty sub = current != null && current.getRefEntity() != null
                ? EntityMetadataCache.getDataEntityType(current.getRefEntity()).getProperty(parts[i]) : null;
            // A referenced field's caption is used only when it differs from its name. Otherwise
            // refCaption gives fixed captions for number, name and id, and leaves other parts as
            // written.
            out.append('.').append(sub != null && !sub.getName().equals(EntityTreeUtil.fieldText(sub)) ? EntityTreeUtil.fieldText(sub) : refCaption(parts[i]));
            current = sub;
        }
        return out.toString();
    }

    private static String refCaption(String name) {
        switch (name) {
            case "number":
                return "编码";
            case "name":
                return "名称";
            case "id":
                return "ID";
            default:
                return name;
        }
    }

    /** 单据头、分录里名为 name 的字段，或名为 name 的分录。 */
    static DynamicProperty findField(DynamicObjectType type, String name) {
        // A field on this level wins over fields of the same name in entries. Entries are then
        // searched depth-first in property order, and the first match is returned.
        DynamicProperty p = type.getProperty(name);
        if (p != null) {
            return p;
        }
        for (IDataEntityProperty e : type.getProperties()) {
            DynamicObjectType item = ((DynamicProperty) e).getItemType();
            if (item != null) {
                DynamicProperty found = findField(item, name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** 整棵字段树。 */
    public static TreeNode buildTree(MainEntityType type, String key, ExpressionType exprType, boolean readChild,
                                     Class<?> fieldType, boolean includeId) {
        // The null cast picks the Set overload, which means no entry filter.
        return buildTree(type, key, exprType, readChild, fieldType, includeId, (Set<String>) null);
    }

    /** 整棵字段树，只读取 entrySet 中的分录（为空时读取全部）。 */
    public static TreeNode buildTree(MainEntityType type, String key, ExpressionType exprType, boolean readChild,
                                     Class<?> fieldType, boolean includeId, Set<String> entrySet) {
        EntityFieldTreeOption option = option(type, exprType, readChild, fieldType, includeId, entrySet);
        return EntityTreeUtil.buildBillTree(EntityTreeUtil.getEntityFieldNodes(option).getNodes());
    }

    /** 整棵字段树；addSpecialNodes 同 buildSimpleTree，来源单据字段树没有特殊节点。 */
    public static TreeNode buildTree(MainEntityType type, String key, ExpressionType exprType, boolean readChild,
                                     Class<?> fieldType, boolean includeId, boolean addSpecialNodes) {
        return buildTree(type, key, exprType, readChild, fieldType, includeId, (Set<String>) null);
    }

    /** 只有第一层的字段树：单据头字段和各分录节点，分录下的字段在展开时用 buildSimpleLevelTree 取。 */
    public static TreeNode buildSimpleTree(MainEntityType type, String key, ExpressionType exprType, boolean readChild,
                                           Class<?> fieldType, boolean includeId) {
        return buildSimpleTree(type, key, exprType, readChild, fieldType, includeId, null, false);
    }

    public static TreeNode buildSimpleTree(MainEntityType type, String key, ExpressionType exprType, boolean readChild,
                                           Class<?> fieldType, boolean includeId, Set<String> entrySet, boolean addSpecialNodes) {
        // The full tree is built and each first-level node that has children is emptied and
        // closed. This leaves only the header fields and the entry nodes; an entry's fields are
        // fetched later with buildSimpleLevelTree.
        TreeNode full = buildTree(type, key, exprType, readChild, fieldType, includeId, entrySet);
        if (full.getChildren() != null) {
            for (TreeNode child : full.getChildren()) {
                if (child.getChildren() != null) {
                    child.setChildren(new ArrayList<>());
                    child.setIsOpened(false);
                }
            }
        }
        return full;
    }

    /** 字段树中节点 nodeId 的下级节点。 */
    public static List<TreeNode> buildSimpleLevelTree(MainEntityType type, String key, ExpressionType exprType,
                                                      boolean readChild, Class<?> fieldType, boolean includeId, String nodeId) {
        // The whole tree is rebuilt on each call and the node is found by id. An unknown id, or a
        // node without children, gives an empty list.
        TreeNode full = buildTree(type, key, exprType, readChild, fieldType, includeId);
        TreeNode node = full.getTreeNode(nodeId, -1);
        return node == null || node.getChildren() == null ? new ArrayList<>() : node.getChildren();
    }

    /** 名称或标识含有 text 的节点及其上级组成的树；text 为空时返回原树。 */
    public static TreeNode searchTree(String text, TreeNode root) {
        if (StringUtils.isBlank(text) || root == null) {
            return root;
        }
        // When nothing matches, a childless copy of the root is returned, so the caller still has
        // a root to show.
        TreeNode found = search(text, root);
        if (found == null) {
            found = new TreeNode(root.getParentid(), root.getId(), root.getText());
        }
        found.setIsOpened(true);
        return found;
    }

    private static TreeNode search(String text, TreeNode node) {
        // Each kept node is a new, opened TreeNode made from the source node's parent id, id and
        // text.
        TreeNode copy = new TreeNode(node.getParentid(), node.getId(), node.getText());
        copy.setIsOpened(true);
        boolean match = node.getText() != null && node.getText().contains(text)
            || node.getId() != null && node.getId().contains(text);
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                TreeNode c = search(text, child);
                if (c != null) {
                    copy.addChild(c);
                }
            }
        }
        // A matching node with no matching descendants gets the source node's whole child list.
        // Searching an entry's name therefore still shows every field under it.
        if (match && node.getChildren() != null && copy.getChildren() == null) {
            copy.setChildren(node.getChildren());
        }
        // A node is kept only if it matches or has a matching descendant. Searching a field's id
        // under an entry keeps the entry node with just that field below it.
        return match || copy.getChildren() != null ? copy : null;
    }

    private static EntityFieldTreeOption option(MainEntityType type, ExpressionType exprType, boolean readChild,
                                                Class<?> fieldType, boolean includeId, Set<String> entrySet) {
        // One option carries every builder setting; a null entrySet means all entries are read.
        EntityFieldTreeOption option = EntityFieldTreeOption.create();
        option.setEntityType(type);
        option.setExprType(exprType);
        option.setReadEntryEntity(readChild);
        option.setFieldType(fieldType);
        option.setIncludeID(includeId);
        option.setEntrySet(entrySet);
        return option;
    }
}
