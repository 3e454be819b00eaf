/*
 * Concrete in-connector, with all state and property lookup inherited from AbstractConnector.
 */
package ru.alrevia.platform.profiles.runtime.impl;

import ru.alrevia.platform.profiles.runtime.InConnector;

public class InConnectorImpl extends AbstractConnector implements InConnector {
}
