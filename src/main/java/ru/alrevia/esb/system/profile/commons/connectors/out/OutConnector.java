/*
 * Same shape as InConnector: a Connector that also names its endpoint.
 */
package ru.alrevia.esb.system.profile.commons.connectors.out;

import ru.alrevia.esb.system.profile.commons.connectors.Connector;

public interface OutConnector extends Connector {

    String getEndpointName();
}
