/*
 * Builds the annotated MBean for one interface and answers the bundle attributes from the wrapped
 * managed object, whose bundle is set by ExtendedBundleTrackerCustomizer.enrich.
 */
package ru.alrevia.esb.platform.base.management.core.utils;

import javax.management.NotCompliantMBeanException;

import org.osgi.framework.BundleContext;

import ru.alrevia.esb.platform.base.management.core.api.AnnotatedMBean;

/**
 * MBean I over one managed object M of a tracked bundle.
 */
public abstract class BundleAwareMBeanImpl<M extends ManagedObject, I> extends AnnotatedMBean<I> implements BundleAwareMBean {

	protected BundleContext bundleContext;

	/**
	 * The object this MBean describes; its bundle is null until enrich sets it.
	 */
	protected M managedObject;

	protected BundleAwareMBeanImpl(Class<I> mbeanInterface, M managedObject) throws NotCompliantMBeanException {
		super(mbeanInterface);
		this.managedObject = managedObject;
	}

	@Override
	public long getBundleId() {
		// Answers -1 while the object has no bundle, since the attribute is a primitive long and
		// cannot be null.
		return managedObject.getBundle() == null ? -1 : managedObject.getBundle().getBundleId();
	}

	@Override
	public String getBundleSymbolicName() {
		return managedObject.getBundle() == null ? null : managedObject.getBundle().getSymbolicName();
	}
}
