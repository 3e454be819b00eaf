package ru.alrevia.platform.integration.applications;

import java.util.List;

import ru.alrevia.platform.integration.applications.exceptions.ProjectVersionException;

/**
 * An application project in a storage: the versions its applications are built from.
 */
public interface AlreviaApplicationProject {

	String getName();

	List<AlreviaApplicationProjectVersion> getVersions();

	AlreviaApplicationProjectVersion getVersion(String version);

	AlreviaApplicationProjectVersion createVersion(String version) throws ProjectVersionException;

	AlreviaApplicationProjectVersion createVersion(String version, String fromVersion) throws ProjectVersionException;

	void removeVersion(String version);
}
