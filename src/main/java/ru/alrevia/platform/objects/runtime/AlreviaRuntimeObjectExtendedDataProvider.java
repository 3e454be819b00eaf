package ru.alrevia.platform.objects.runtime;

import java.util.Map;

/**
 * Service adding a block of data, keyed by the provider id, to the runtime info of an object.
 */
public interface AlreviaRuntimeObjectExtendedDataProvider {

    String getProviderId();

    Map<String, Object> getExtendedData(AlreviaRuntimeObject runtimeObject);
}
