package kd.tmc.fbp.common.enums;

import kd.bos.dataentity.resource.ResManager;

/** Stand-in for the treasury base library's MultiLangEnumBridge: a text with its resource key, read through ResManager. */
public class MultiLangEnumBridge {

    private final String description;

    private final String resourceID;

    private final String projectName;

    public MultiLangEnumBridge(String description, String resourceID, String projectName) {
        this.description = description;
        this.resourceID = resourceID;
        this.projectName = projectName;
    }

    public String loadKDString() {
        return ResManager.loadKDString(description, resourceID, projectName);
    }
}
