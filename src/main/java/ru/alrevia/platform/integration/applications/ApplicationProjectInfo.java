package ru.alrevia.platform.integration.applications;

/**
 * Summary of a project; no storage fills it yet.
 */
public interface ApplicationProjectInfo {

	String getName();
}
