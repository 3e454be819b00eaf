/*
 * Wraps one stored keystore resource. It derives an id and a type from the resource name, and it
 * reads flags, type and aliases from the "keystore" section of the resource metadata. Metadata
 * values that are missing or unreadable fall back to false, pkcs12 or an empty list instead of
 * throwing.
 */
package ru.alrevia.security.keystore.runtime.impl;

import static ru.alrevia.security.keystore.runtime.AlreviaKeystore.KEYSTORE_META_PROP_ALIASES;
import static ru.alrevia.security.keystore.runtime.AlreviaKeystore.KEYSTORE_META_PROP_PROCESSED;
import static ru.alrevia.security.keystore.runtime.AlreviaKeystore.KEYSTORE_META_PROP_TYPE;
import static ru.alrevia.security.keystore.runtime.AlreviaKeystore.KEYSTORE_META_PROP_VALID;
import static ru.alrevia.security.keystore.runtime.AlreviaKeystore.KEYSTORE_META_SECTION_NAME;
import static ru.alrevia.security.keystore.runtime.AlreviaKeystore.KEYSTORE_TYPE_DEFAULT;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.alrevia.esb.resources.AlreviaResource;
import ru.alrevia.esb.resources.AlreviaResourceMetadata;

public class KeystoreResource {
	
	AlreviaResource alreviaResource;
	
	AlreviaResourceMetadata meta;
	JsonObject metaContent;
	
	String keystoreId;
	String keystoreType = KEYSTORE_TYPE_DEFAULT;
	
	/**
	 * Splits the name at its last dot: "main.jwk" gives id "main" and type "jwk", and "a.b.p12"
	 * gives "a.b" and "p12"; a name with no dot, or only a leading one, keeps the whole name as id
	 * and the default pkcs12 type.
	 */
	public KeystoreResource(AlreviaResource resource) {
		alreviaResource = resource;
		String name = alreviaResource.getName();
		int index = name.lastIndexOf('.');
		if (index > 0) {
			keystoreId = name.substring(0, index);
			keystoreType = name.substring(index + 1);
		} else {
			keystoreId = name;
		}
		meta = alreviaResource.getMetadata(true);
		metaContent = meta.getSection(KEYSTORE_META_SECTION_NAME).getContent();
	}
	
	/**
	 * Any value that getAsBoolean cannot read, including an absent one, yields false.
	 */
	public boolean isValid() {
		JsonElement je = metaContent.get(KEYSTORE_META_PROP_VALID);
		try {
			return je.getAsBoolean();
		} catch (Exception e) {
			// NULL pointer if not found
			return false;
		}
	}

	public boolean isProcessed() {
		JsonElement je = metaContent.get(KEYSTORE_META_PROP_PROCESSED);
		try {
			return je.getAsBoolean();
		} catch (Exception e) {
			// NULL pointer if not found
			return false;
		}
	}

	/**
	 * Returns the metadata type rather than the keystoreType parsed from the name;
	 * KeystoreManagerImpl uses this value to pick the helper.
	 */
	public String getType() {
		JsonElement je = metaContent.get(KEYSTORE_META_PROP_TYPE);
		try {
			return je.getAsString();
		} catch (Exception e) {
			// NULL pointer if not found
			return KEYSTORE_TYPE_DEFAULT;
		}
	}
	
	/**
	 * Keeps only string entries, so ["a", 1, "b"] yields ["a", "b"]; a missing or non-array
	 * property yields an immutable empty list.
	 */
	public List<String> getAliases() {
		JsonElement je = metaContent.get(KEYSTORE_META_PROP_ALIASES);
		if (je == null || !je.isJsonArray())
			return Collections.emptyList();
		List<String> result = new ArrayList<String>();
		for (JsonElement elem : je.getAsJsonArray()) {
			if (elem.isJsonPrimitive() && elem.getAsJsonPrimitive().isString()) {
				result.add(elem.getAsString());
			}
		}
		return result;
	}
}
