package ru.alrevia.platform.integration.applications.storage.resource.impl.project;

/**
 * Used for simple serialization purpose
 */
public class BuildData {
	String groupId;
	String artifactId;
	String version;
	String name;
	String builtBy;
	String builtOn;
}
