package ru.alrevia.platform.objects.runtime;

import ru.alrevia.esb.resources.AlreviaResource;

/**
 * A resource an object declares ("url;scope" in its capability's "resources" attribute).
 */
public interface AlreviaRuntimeObjectResource {

    AlreviaResource.RESOURCE_SCOPE getScope();

    AlreviaResource getResource();

    String getResourceUrl();
}
