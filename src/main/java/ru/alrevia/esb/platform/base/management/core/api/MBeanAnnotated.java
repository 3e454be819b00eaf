package ru.alrevia.esb.platform.base.management.core.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Put on an MBean interface: tells {@link AnnotatedMBean} which members it exports.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface MBeanAnnotated {
	MBeanExportPolicy policy() default MBeanExportPolicy.ANNOTATED_ONLY;
}
