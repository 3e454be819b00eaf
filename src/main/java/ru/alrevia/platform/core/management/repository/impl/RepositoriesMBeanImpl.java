/*
 * Implements the repositories container MBean as a single, immediately activated OSGi component,
 * which the factory also sets as the parent of every repository MBean. Each operation resolves an
 * id or name to a full object id through the inherited lookup, using the local repository type. It
 * then hands that id to the runtime object manager to start, force-stop or force-uninstall the
 * repository.
 */
package ru.alrevia.platform.core.management.repository.impl;

import javax.management.NotCompliantMBeanException;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.osgi.service.component.annotations.ReferencePolicyOption;
import org.osgi.service.component.annotations.ServiceScope;

import ru.alrevia.platform.base.objects.AlreviaObjectService;
import ru.alrevia.platform.core.management.object.ContainerMBean;
import ru.alrevia.platform.core.management.object.factory.AbstractObjectContainerMBean;
import ru.alrevia.platform.core.management.repository.RepositoriesMBean;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObjectManager;

@Component( service=RepositoriesMBeanImpl.class, scope=ServiceScope.SINGLETON, immediate=true )
@ContainerMBean(id="repositories", subQualifierValue="repositories")
public class RepositoriesMBeanImpl extends AbstractObjectContainerMBean<RepositoriesMBean> implements RepositoriesMBean {

	/**
	 * Passed as the runtime type to every lookup in this class; remote repositories carry a
	 * different type string.
	 */
	private String REPOSITORY_RUNTIME_TYPE = TYPE_REPOSITORY;

	/**
	 * Gives the base container RepositoriesMBean as its interface type; construction can fail with
	 * NotCompliantMBeanException.
	 */
	public RepositoriesMBeanImpl() throws NotCompliantMBeanException {
		super(RepositoriesMBean.class);
	}

	/**
	 * Mandatory, dynamic and greedy: the component does not activate without this service, and a
	 * better-ranked replacement is rebound at runtime. The field is volatile so that threads
	 * calling the operations see the rebinding.
	 */
	@Reference( cardinality=ReferenceCardinality.MANDATORY, policy=ReferencePolicy.DYNAMIC, policyOption=ReferencePolicyOption.GREEDY )
	public volatile AlreviaObjectService alreviaObjectService;

	/**
	 * Performs the start, the forced stop and the forced uninstall, and is bound the same way as
	 * the object service.
	 */
	@Reference( cardinality=ReferenceCardinality.MANDATORY, policy=ReferencePolicy.DYNAMIC, policyOption=ReferencePolicyOption.GREEDY )
	private volatile AlreviaRuntimeObjectManager alreviaRuntimeObjectManager;

	@Override
	public void startRepository(String idOrName) throws Exception {
		// The id or name is resolved to the full object id before starting; if no repository
		// matches, IllegalArgumentException is thrown.
		alreviaRuntimeObjectManager.start(findObjectFullId(alreviaObjectService, idOrName, REPOSITORY_RUNTIME_TYPE));
	}

	@Override
	public void stopRepository(String idOrName) throws Exception {
		// Uses the same lookup as startRepository, but stops the repository through the forced
		// variant.
		alreviaRuntimeObjectManager.stopForced(findObjectFullId(alreviaObjectService, idOrName, REPOSITORY_RUNTIME_TYPE));
	}

	@Override
	public void uninstallRepository(String idOrName) throws Exception {
		// Uninstall is forced too and fails like the other operations when the id or name matches
		// nothing.
		alreviaRuntimeObjectManager.uninstallForced(findObjectFullId(alreviaObjectService, idOrName, REPOSITORY_RUNTIME_TYPE));
	}

}
