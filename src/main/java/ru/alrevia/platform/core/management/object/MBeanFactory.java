package ru.alrevia.platform.core.management.object;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Id of an MBean factory and the runtime object types it makes MBeans for ("*": every type no
 * other factory supports).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface MBeanFactory {
	String id();

	String[] supportedTypes();
}
