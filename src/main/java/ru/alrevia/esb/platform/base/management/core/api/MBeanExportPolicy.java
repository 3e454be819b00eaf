package ru.alrevia.esb.platform.base.management.core.api;

/**
 * What an {@link AnnotatedMBean} exports from its MBean interface.
 */
public enum MBeanExportPolicy {
	/** Only the getters, setters and methods marked with {@link Attribute} or {@link Operation}. */
	ANNOTATED_ONLY,
	/** Every attribute and operation of the interface; the annotations add descriptions, names and impact. */
	ANNOTATION_ENRICH
}
