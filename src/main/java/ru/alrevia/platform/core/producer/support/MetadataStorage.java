/*
 * Contract for metadata exposed as string, boolean and number maps, plus an all-data map.
 */
package ru.alrevia.platform.core.producer.support;

import java.util.Map;

public interface MetadataStorage {
	
	public Map<String, String> getStrings();
	
	public Map<String, Boolean> getBooleans();
	
	public Map<String, Number> getNumbers();
	
	public Map<String, Object> getAllData();
	
	
	
}
