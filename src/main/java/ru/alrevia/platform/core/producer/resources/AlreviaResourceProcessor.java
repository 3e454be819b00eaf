/*
 * Declares a named value transformer, selected by putting its name under PROP_PROCESSOR.
 */
package ru.alrevia.platform.core.producer.resources;

import java.util.Map;

public interface AlreviaResourceProcessor {
	
	public static final String PROP_PROCESSOR = "processor";
	
	public String getName();
	public Object process(Object value, Map<String, Object> properties);
	
}
