package ru.alrevia.esb.platform.base.management.core.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The runtime type (for example "alrevia.runtime.connector") an MBean implementation manages.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Inherited
public @interface AlreviaRuntimeTyped {
	String name();
}
