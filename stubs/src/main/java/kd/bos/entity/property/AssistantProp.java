// Stand-in for the host platform (kd.bos): an assistant data field property: it refers to the
// detail rows (bos_assistantdata_detail) of one assistant data group.
package kd.bos.entity.property;

public class AssistantProp extends BasedataProp {
    private String asstTypeId;
    private String asstParentId;

    public AssistantProp() {
        setBaseEntityId("bos_assistantdata_detail");
    }

    public String getAsstTypeId() {
        return asstTypeId;
    }

    public void setAsstTypeId(String asstTypeId) {
        this.asstTypeId = asstTypeId;
    }

    public String getAsstParentId() {
        return asstParentId;
    }

    public void setAsstParentId(String asstParentId) {
        this.asstParentId = asstParentId;
    }
}
