package ru.alrevia.platform.profiles.routing;

import java.util.Map;

/**
 * The routing model of the running objects, with their live state.
 */
public interface RoutingAnalysisService {

    /**
     * The current model, rebuilt when objects changed.
     */
    RoutingModel getModel();

    /**
     * Rebuilds the model now.
     */
    RoutingModel refresh();

    /**
     * Live state of the objects, keyed by object id.
     */
    Map<String, ObjectRuntimeInfo> getRuntimeInfo();
}
