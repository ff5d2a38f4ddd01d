// Stand-in for the host platform (kd.bos): the functions the formula editor offers, by group,
// and their XML form that forms pass to each other.
package kd.bos.entity.function;

import java.util.ArrayList;
import java.util.List;

public class FunctionTypes {
    private final List<FunctionGroup> functionGroups = new ArrayList<>();
    private final List<FunctionType> functionTypes = new ArrayList<>();

    public List<FunctionGroup> getFunctionGroups() {
        return functionGroups;
    }

    public List<FunctionType> getFunctionTypes() {
        return functionTypes;
    }

    /** The host's own functions: the common math, text and logic functions. */
    public static FunctionTypes get() {
        // Only three fixed groups and six functions are built here, anew on each call, unlike the
        // platform's get(), which gives its whole configured set of functions.
        FunctionTypes types = new FunctionTypes();
        types.getFunctionGroups().add(new FunctionGroup("math", "数学函数"));
        types.getFunctionGroups().add(new FunctionGroup("text", "文本函数"));
        types.getFunctionGroups().add(new FunctionGroup("logic", "逻辑函数"));
        types.getFunctionTypes().add(new FunctionType("ABS", "绝对值", "math", null));
        types.getFunctionTypes().add(new FunctionType("ROUND", "四舍五入", "math", null));
        types.getFunctionTypes().add(new FunctionType("SUBSTR", "截取字符串", "text", null));
        types.getFunctionTypes().add(new FunctionType("CONCAT", "连接字符串", "text", null));
        types.getFunctionTypes().add(new FunctionType("IF", "条件取值", "logic", null));
        types.getFunctionTypes().add(new FunctionType("ISNULL", "是否为空", "logic", null));
        return types;
    }

    public static String serializeToXML(FunctionTypes types) {
        StringBuilder xml = new StringBuilder("<FunctionTypes>");
        for (FunctionGroup g : types.getFunctionGroups()) {
            xml.append("<FunctionGroup Id=\"").append(escape(g.getId())).append("\" Name=\"").append(escape(g.getName()))
                .append("\"/>");
        }
        for (FunctionType t : types.getFunctionTypes()) {
            xml.append("<FunctionType Id=\"").append(escape(t.getId())).append("\" Name=\"").append(escape(t.getName()))
                .append("\" GroupId=\"").append(escape(t.getGroupId())).append("\"");
            if (t.getClassName() != null) {
                xml.append(" ClassName=\"").append(escape(t.getClassName())).append("\"");
            }
            xml.append("/>");
        }
        return xml.append("</FunctionTypes>").toString();
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
