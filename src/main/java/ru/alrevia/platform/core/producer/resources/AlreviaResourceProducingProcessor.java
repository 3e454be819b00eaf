package ru.alrevia.platform.core.producer.resources;

import java.util.Map;

/**
 * A named processor that turns a value into another, such as a resource transformed by an XSL
 * stylesheet; {@link AlreviaResourceProducingProcessorService} picks it by the name under
 * {@link #PROP_PROCESSOR}. The same contract as {@link AlreviaResourceProcessor}, whose processors
 * may throw.
 */
public interface AlreviaResourceProducingProcessor {

	public static final String PROP_PROCESSOR = AlreviaResourceProcessor.PROP_PROCESSOR;

	public String getName();

	public Object process(Object value, Map<String, Object> properties) throws Exception;

}
