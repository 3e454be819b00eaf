package ru.alrevia.platform.integration.applications;

import java.util.List;

/**
 * An application imported into a storage: a set of versions, each with its revisions.
 */
public interface AlreviaApplication {

	/**
	 * Kinds of items an application or project carries.
	 */
	public static enum ITEM_TYPE {
		BUNDLE,
		CONFIG,
		FEATURES,
		OBJECT,
		RESOURCE
	}

	/**
	 * Scopes of items: the object scopes (private, protected, public), the resource scopes
	 * (design, runtime) and UNKNOWN where none was recorded.
	 */
	public static enum ITEM_SCOPE {
		PRIVATE,
		PROTECTED,
		PUBLIC,
		DESIGN,
		RUNTIME,
		UNKNOWN
	}

	String getName();

	List<AlreviaApplicationVersion> getVersions();

	AlreviaApplicationVersion getVersion(String version);

	/**
	 * Refused with ApplicationVersionHasInstalledException while a revision is installed.
	 */
	void removeVersion(String version) throws Exception;
}
