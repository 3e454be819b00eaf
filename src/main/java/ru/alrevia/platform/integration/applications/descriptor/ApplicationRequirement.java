/*
 * Data holder naming one thing an application needs: its id, its item type and its item scope.
 */
package ru.alrevia.platform.integration.applications.descriptor;

import ru.alrevia.platform.integration.applications.AlreviaApplication;

public class ApplicationRequirement {
    public String id;
    public AlreviaApplication.ITEM_TYPE type;
    public AlreviaApplication.ITEM_SCOPE scope;

    public String getId() {
        return id;
    }

    public AlreviaApplication.ITEM_TYPE getType() {
        return type;
    }

    public AlreviaApplication.ITEM_SCOPE getScope() {
        return scope;
    }
}
