/*
 * Describes a registered connector: profile, service, direction and endpoint.
 */
package ru.alrevia.platform.services.runtime;

public interface AlreviaServiceConnectorInfo {
    String getProfileId();

    String getServiceId();

    String getDirection();

    String getEndpoint();
}
