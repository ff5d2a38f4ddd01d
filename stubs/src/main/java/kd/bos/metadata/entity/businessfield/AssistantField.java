// Stand-in for the host platform (kd.bos): an assistant data field of an entity's design metadata:
// its values are the detail rows (bos_assistantdata_detail) of one assistant data group.
package kd.bos.metadata.entity.businessfield;

public class AssistantField extends BasedataField {
    private String asstTypeId;
    private String asstParentId;

    public AssistantField() {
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
