package ru.alrevia.esb.platform.base.management.core.utils;

import ru.alrevia.esb.platform.base.management.core.api.Attribute;

/**
 * An MBean made for an object that a bundle declares; it shows which bundle that is.
 */
public interface BundleAwareMBean {

	@Attribute(desc = "Id of the bundle that declares the object")
	long getBundleId();

	@Attribute(desc = "Symbolic name of the bundle that declares the object")
	String getBundleSymbolicName();
}
