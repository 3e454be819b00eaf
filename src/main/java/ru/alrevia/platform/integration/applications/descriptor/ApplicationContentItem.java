/*
 * Data holder for one content entry of an application: its own id, its item type, and the id of
 * the component that carries it.
 */
package ru.alrevia.platform.integration.applications.descriptor;

import ru.alrevia.platform.integration.applications.AlreviaApplication;

public class ApplicationContentItem {
    public String id;
    public AlreviaApplication.ITEM_TYPE type;
    public String componentId;

    public String getId() {
        return id;
    }

    public AlreviaApplication.ITEM_TYPE getType() {
        return type;
    }

    public String getComponentId() {
        return componentId;
    }
}
