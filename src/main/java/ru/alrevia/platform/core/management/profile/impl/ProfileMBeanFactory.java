/*
 * Runs as a factory component bound into AlreviaRuntimeObjectMBeanManager. The injected profiles
 * MBean serves as the factory's only container and as the parent of every profile object MBean.
 * For each object of the profile type, it builds a generic runtime object MBean and links it under
 * that container.
 */
package ru.alrevia.platform.core.management.profile.impl;

import java.util.Collections;
import java.util.List;

import javax.management.NotCompliantMBeanException;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.platform.core.management.object.AlreviaRuntimeItemMBean;
import ru.alrevia.platform.core.management.object.AlreviaRuntimeObjectMBean;
import ru.alrevia.platform.core.management.object.AlreviaRuntimeObjectMBeanFactory;
import ru.alrevia.platform.core.management.object.MBeanFactory;
import ru.alrevia.platform.core.management.object.factory.AbstractMBeanFactory;
import ru.alrevia.platform.core.management.object.factory.impl.AlreviaRuntimeObjectMBeanImpl;
import ru.alrevia.platform.core.management.profile.ProfilesMBean;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObject;

/**
 * Adds the "profiles" container to the runtime MBean tree and puts the MBean of each profile
 * object under it.
 */
@MBeanFactory(id = "profile-factory", supportedTypes = ProfilesMBean.TYPE_PROFILE)
@Component(immediate = true, service = AlreviaRuntimeObjectMBeanFactory.class)
public class ProfileMBeanFactory extends AbstractMBeanFactory {

	private static final Logger log = LoggerFactory.getLogger(ProfileMBeanFactory.class);

	/**
	 * The same instance is both the container returned by createMBeans and the parent of every
	 * MBean created here.
	 */
	@Reference(cardinality = ReferenceCardinality.MANDATORY)
	ProfilesMBeanImpl profilesMBean;

	@SuppressWarnings("unchecked")
	@Override
	public <T extends AlreviaRuntimeObjectMBean> T createMBean(AlreviaRuntimeObject alreviaRuntimeObject) {
		try {
			AlreviaRuntimeObjectMBeanImpl mbean = new AlreviaRuntimeObjectMBeanImpl(alreviaRuntimeObject);
			// The manager clears this link when the object's MBean is removed.
			mbean.setParentMBean(profilesMBean);
			return (T) mbean;
		} catch (NotCompliantMBeanException e) {
			log.error("Error creating MBean for [" + alreviaRuntimeObject.getObjectFullId() + "]", e);
			// Returning null makes the manager skip this object without storing anything.
			return null;
		}
	}

	@Override
	public List<? extends AlreviaRuntimeItemMBean> createMBeans() {
		// A single container, which the manager registers when this factory is bound while active,
		// or in activate.
		return Collections.singletonList(profilesMBean);
	}
}
