/*
 * Storage with no data: every getter returns an immutable empty map, so callers can iterate
 * without null checks; MetadataStorageWrapper falls back to it.
 */
package ru.alrevia.platform.core.producer.support;

import java.util.Collections;
import java.util.Map;

public class MetadataStorageEmpty implements MetadataStorage {

	@Override
	public Map<String, String> getStrings() {
		return Collections.emptyMap();
	}

	@Override
	public Map<String, Boolean> getBooleans() {
		return Collections.emptyMap();
	}

	@Override
	public Map<String, Number> getNumbers() {
		return Collections.emptyMap();
	}

	@Override
	public Map<String, Object> getAllData() {
		return Collections.emptyMap();
	}

	
	
}
