/*
 * Concrete out-connector, with all state and property lookup inherited from AbstractConnector.
 */
package ru.alrevia.platform.profiles.runtime.impl;

import ru.alrevia.platform.profiles.runtime.OutConnector;

public class OutConnectorImpl extends AbstractConnector implements OutConnector {
}
