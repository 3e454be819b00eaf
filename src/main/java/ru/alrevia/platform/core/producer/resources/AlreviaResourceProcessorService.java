/*
 * Applies the processing named in the given properties to a value.
 */
package ru.alrevia.platform.core.producer.resources;

import java.util.Map;

public interface AlreviaResourceProcessorService {
	
	public Object process(Object value, Map<String, Object> properties);

}
