package ru.alrevia.esb.platform.base.management.core.api;

/**
 * An MBean whose implementation names its runtime type with {@link AlreviaRuntimeTyped}.
 */
public interface RuntimeTypedMBean {

	@Attribute(desc = "Runtime type")
	default String getRuntimeType() {
		AlreviaRuntimeTyped typed = getClass().getAnnotation(AlreviaRuntimeTyped.class);
		return typed == null ? null : typed.name();
	}
}
