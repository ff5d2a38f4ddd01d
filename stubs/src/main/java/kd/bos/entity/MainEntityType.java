// Stand-in for the host platform (kd.bos): the type of a form's or bill's main entity.
package kd.bos.entity;

public class MainEntityType extends EntityType {
    private String appId;

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
