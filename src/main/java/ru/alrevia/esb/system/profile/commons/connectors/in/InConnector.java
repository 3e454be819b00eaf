/*
 * Connector that also reports an endpoint name, beside the inherited members.
 */
package ru.alrevia.esb.system.profile.commons.connectors.in;

import ru.alrevia.esb.system.profile.commons.connectors.Connector;

public interface InConnector extends Connector {

    String getEndpointName();
}
