// Stand-in for the host platform (kd.bos): the text of an enum value, in the user's language.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.resource.ResManager;

public class MultiLangEnumBridge {
    private final String description;
    private final String resourceId;
    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceId, String systemType) {
        this.description = description;
        this.resourceId = resourceId;
        this.systemType = systemType;
    }

    public String getDescription() {
        return ResManager.loadKDString(description, resourceId, systemType);
    }

    public String loadKDString() {
        return getDescription();
    }
}
