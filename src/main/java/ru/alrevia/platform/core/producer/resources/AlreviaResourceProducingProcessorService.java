package ru.alrevia.platform.core.producer.resources;

import java.util.Map;

/**
 * Applies the processor named in properties to value; may return value as is. The same contract
 * as {@link AlreviaResourceProcessorService}, for processors that may throw.
 */
public interface AlreviaResourceProducingProcessorService {

	public Object process(Object value, Map<String, Object> properties) throws Exception;

}
