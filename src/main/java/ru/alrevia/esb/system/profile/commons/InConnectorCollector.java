/*
 * Names each InConnector by its endpoint name for the inherited listener, and returns null for a
 * null connector.
 */
package ru.alrevia.esb.system.profile.commons;

import ru.alrevia.esb.system.profile.commons.connectors.in.InConnector;
import ru.alrevia.platform.base.support.osgi.service.CommonNamedReferenceListener;

public class InConnectorCollector extends CommonNamedReferenceListener<InConnector> {
    @Override
    protected String getObjectName(InConnector obj) {
        return obj == null ? null : obj.getEndpointName();
    }
}
