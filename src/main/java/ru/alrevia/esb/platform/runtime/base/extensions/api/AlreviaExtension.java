package ru.alrevia.esb.platform.runtime.base.extensions.api;

import java.net.URL;
import java.util.Map;

/**
 * A service that contributes resources (by path) to the platform, such as merge configurations.
 */
public interface AlreviaExtension {

    Map<String, URL> getResources();
}
