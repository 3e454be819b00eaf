/*
 * Component fixed to id "application.features" and type FEATURES by its constructor. It derives a
 * companion id by appending "-dev".
 */
package ru.alrevia.platform.integration.applications.descriptor;

import ru.alrevia.platform.integration.applications.AlreviaApplication;

public class ApplicationFeatures extends ApplicationComponent {
    public ApplicationFeatures() {
        id = "application.features";
        type = AlreviaApplication.ITEM_TYPE.FEATURES;
    }

    public static final String DEV_FEATURE_SUFFIX = "-dev";

    /**
     * The id is read at call time, so with the default id this gives "application.features-dev".
     * Since id is a public field, a changed id changes the result.
     */
    public String getDevId() {
        return getId() + ApplicationFeatures.DEV_FEATURE_SUFFIX;
    }
}
