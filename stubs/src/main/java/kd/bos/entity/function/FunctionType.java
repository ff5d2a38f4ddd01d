// Stand-in for the host platform (kd.bos): a function the formula editor offers: its id (the
// name used in expressions), caption, group and the class that evaluates it.
package kd.bos.entity.function;

public class FunctionType {
    private String id;
    private String name;
    private String groupId;
    private String className;

    public FunctionType() {
    }

    public FunctionType(String id, String name, String groupId, String className) {
        this.id = id;
        this.name = name;
        this.groupId = groupId;
        this.className = className;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }
}
