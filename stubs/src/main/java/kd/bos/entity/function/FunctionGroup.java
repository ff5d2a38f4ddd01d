// Stand-in for the host platform (kd.bos): a group of the formula editor's functions.
package kd.bos.entity.function;

public class FunctionGroup {
    private String id;
    private String name;

    public FunctionGroup() {
    }

    public FunctionGroup(String id, String name) {
        this.id = id;
        this.name = name;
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
}
