package ru.alrevia.esb.platform.base.management.core.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.management.MBeanOperationInfo;

/**
 * Marks a method of an MBean interface as an exported operation. impact takes the
 * MBeanOperationInfo constants (INFO, ACTION, ACTION_INFO, UNKNOWN).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Operation {
	String desc() default "";

	int impact() default MBeanOperationInfo.UNKNOWN;
}
