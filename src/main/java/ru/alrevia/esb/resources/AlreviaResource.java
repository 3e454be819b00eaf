/*
 * Declares the contract for a stored resource: reading its content as a stream or text, saving,
 * deleting, renaming, and querying existence, size, name, URL, scope, timestamp and optional
 * metadata. Scope and timestamp are attributes keyed by the ATTRIBUTES names.
 */
package ru.alrevia.esb.resources;

import java.io.InputStream;
import java.net.URL;

public interface AlreviaResource {

	public static enum RESOURCE_SCOPE {
		DESIGN,
		RUNTIME
	}

	/**
	 * Attribute keys under which a resource's timestamp and scope are recorded.
	 */
	public interface ATTRIBUTES {
		public static final String TIMESTAMP = "timestamp";
		public static final String SCOPE = "scope";
	}

	// defaults for attributes
	public static RESOURCE_SCOPE DEFAULT_SCOPE = RESOURCE_SCOPE.RUNTIME;
	/**
	 * Timestamp reported when none is recorded, alongside RUNTIME as the default scope.
	 */
	public static String DEFAULT_TIMESTAMP = "0";


	InputStream getInputStream();

	String getAsString();

	String getAsString(String charsetName);

	void save(InputStream content);

	void delete();

	boolean exists();

	boolean isFolder();

	String getName();

	void rename(String name);

	long getSize();

	@Deprecated(forRemoval = true, since = "1.9")
	URL getLocation();

	/***
	 * Absolute url, like:<br/>
	 * ::name<br/>
	 * ::folder/name
	 * :folder/name
	 * **/
	String getURL();
	
	String getTimestamp();

	RESOURCE_SCOPE getScope();

	boolean hasMetadata();

	AlreviaResourceMetadata getMetadata();

	AlreviaResourceMetadata getMetadata(boolean create);
}
