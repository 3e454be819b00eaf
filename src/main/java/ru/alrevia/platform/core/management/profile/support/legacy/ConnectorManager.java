/*
 * Contract for adding, removing, starting and stopping a connector identified by system and name;
 * adding also takes a string map of properties.
 */
package ru.alrevia.platform.core.management.profile.support.legacy;

import java.util.Map;

public interface ConnectorManager {

	void addConnector(String system, String name, Map<String, String> properties) throws Exception;

	void removeConnector(String system, String name) throws Exception;

	void startConnector(String system, String name) throws Exception;

	void stopConnector(String system, String name) throws Exception;
}
