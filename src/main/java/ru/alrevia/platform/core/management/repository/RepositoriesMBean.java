/*
 * Declares the management interface for the repositories container: three operations that each
 * take a repository id or name, plus the two runtime type strings that tell local repositories
 * from remote ones.
 */
package ru.alrevia.platform.core.management.repository;

import ru.alrevia.esb.platform.base.management.core.api.MBeanAnnotated;
import ru.alrevia.esb.platform.base.management.core.api.MBeanExportPolicy;
import ru.alrevia.esb.platform.base.management.core.api.Operation;
import ru.alrevia.esb.platform.base.management.core.api.Parameter;
import ru.alrevia.platform.core.management.object.AlreviaRuntimeObjectContainerMBean;

@MBeanAnnotated(policy = MBeanExportPolicy.ANNOTATED_ONLY)
public interface RepositoriesMBean extends AlreviaRuntimeObjectContainerMBean {
	/**
	 * Runtime type for local repositories; the factory matches it to build a RepositoryMBeanImpl,
	 * and the container passes it to every id-or-name lookup.
	 */
	public static final String TYPE_REPOSITORY = "alrevia.runtime.repository";
	/**
	 * Runtime type for remote repositories; the factory builds a RepositoryRemoteMBeanImpl for
	 * objects of this type.
	 */
	public static final String TYPE_REPOSITORY_REMOTE = "alrevia.runtime.repository.remote";
	
	@Operation(desc = "Start repository")
	public void startRepository(@Parameter(name = "idOrName", desc = "Id or name of the repository") String idOrName) throws Exception;
	
	/**
	 * The implementation calls the forced stop of the runtime object manager.
	 */
	@Operation(desc = "Stop repository")
	public void stopRepository(@Parameter(name = "idOrName", desc = "Id or name of the repository") String idOrName) throws Exception;
	
	@Operation(desc = "Uninstall repository")
	public void uninstallRepository(@Parameter(name = "idOrName", desc = "Id or name of the repository") String idOrName) throws Exception;
}
