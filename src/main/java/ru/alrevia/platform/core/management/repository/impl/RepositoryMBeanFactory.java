/*
 * Builds MBeans for runtime objects of the two repository types and attaches each one to the
 * shared repositories container. It also reports that container as the only MBean it adds on its
 * own. createMBean picks the implementation class by comparing the object's type string. An
 * unsupported type or a failed construction yields null instead of an exception, so callers must
 * handle null.
 */
package ru.alrevia.platform.core.management.repository.impl;

import static ru.alrevia.platform.core.management.repository.RepositoriesMBean.TYPE_REPOSITORY;
import static ru.alrevia.platform.core.management.repository.RepositoriesMBean.TYPE_REPOSITORY_REMOTE;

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
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObject;

@MBeanFactory(id="repository-factory", supportedTypes={TYPE_REPOSITORY, TYPE_REPOSITORY_REMOTE})
@Component(immediate=true, service=AlreviaRuntimeObjectMBeanFactory.class)
public class RepositoryMBeanFactory extends AbstractMBeanFactory {
	
	private static final Logger log = LoggerFactory.getLogger(RepositoryMBeanFactory.class);

	// Static mandatory reference to the singleton container, so the factory activates only once
	// the container exists and every repository MBean gets the same parent.
	@Reference( cardinality=ReferenceCardinality.MANDATORY )
	RepositoriesMBeanImpl repositoriesMBean;

	@Override
	public <T extends AlreviaRuntimeObjectMBean> T createMBean(AlreviaRuntimeObject alreviaRuntimeObject) {
		String type = alreviaRuntimeObject.getType();
		// Example: an object typed alrevia.runtime.repository becomes a RepositoryMBeanImpl, and
		// one typed alrevia.runtime.repository.remote becomes a RepositoryRemoteMBeanImpl.
		if (TYPE_REPOSITORY.equals(type)) {
			RepositoryMBeanImpl beanImpl = null;
			try {
				beanImpl = new RepositoryMBeanImpl(alreviaRuntimeObject);
				// The parent is set right after construction; if the constructor throws, no parent
				// is ever set.
				beanImpl.setParentMBean(repositoriesMBean);
			} catch (NotCompliantMBeanException e) {
				// The failure is logged with the object's full id, and null is returned rather
				// than an exception being thrown.
				log.error("Error creating ProfileMBeanImpl for [" + alreviaRuntimeObject.getObjectFullId() + "]", e);
				return null;
			}
			// Unchecked cast: if the caller's T is not a supertype of the built class, a
			// ClassCastException appears where the result is used.
			return (T) beanImpl;
		} else if (TYPE_REPOSITORY_REMOTE.equals(type)) {
			RepositoryRemoteMBeanImpl beanImpl = null;
			try {
				beanImpl = new RepositoryRemoteMBeanImpl(alreviaRuntimeObject);
				beanImpl.setParentMBean(repositoriesMBean);
			} catch (NotCompliantMBeanException e) {
				log.error("Error creating ProfileMBeanImpl for [" + alreviaRuntimeObject.getObjectFullId() + "]", e);
				return null;
			}
			return (T) beanImpl;
		} else {
			// A null type also lands here, because equals on the constants returns false for null.
			return null;
		}
	}

	@Override
	public List<? extends AlreviaRuntimeItemMBean> createMBeans() {
		// Immutable one-element list: the container is the only MBean this factory creates apart
		// from runtime objects.
		return Collections.singletonList(repositoriesMBean);
	}

}
