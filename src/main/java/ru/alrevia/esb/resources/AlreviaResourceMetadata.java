package ru.alrevia.esb.resources;

import com.google.gson.JsonObject;

/**
 * JSON metadata of a resource, kept in named sections (for example "resource", which holds the
 * timestamp and scope attributes). Changes to a section's content are stored by update().
 */
public interface AlreviaResourceMetadata {

	/**
	 * A named part of the metadata; its content is live, so changes to it are kept by update().
	 */
	public interface MetadataSection {

		JsonObject getContent();
	}

	/**
	 * Returns the section with this name, creating an empty one when it is absent.
	 */
	MetadataSection getSection(String name);

	void update();
}
