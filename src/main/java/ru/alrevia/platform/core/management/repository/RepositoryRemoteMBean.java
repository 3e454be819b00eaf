/*
 * Declares the management view of one remote repository, exporting only its name as an annotated
 * attribute.
 */
package ru.alrevia.platform.core.management.repository;

import ru.alrevia.esb.platform.base.management.core.api.Attribute;
import ru.alrevia.esb.platform.base.management.core.api.MBeanAnnotated;
import ru.alrevia.esb.platform.base.management.core.api.MBeanExportPolicy;
import ru.alrevia.platform.core.management.object.AlreviaRuntimeObjectMBean;

@MBeanAnnotated(policy=MBeanExportPolicy.ANNOTATED_ONLY)
public interface RepositoryRemoteMBean extends AlreviaRuntimeObjectMBean {
	/**
	 * As for local repositories, the name is the runtime object id, so nothing extra is stored.
	 */
	@Attribute(desc = "Remote repository name")
	public default String getName() {
		return getObjectId();
	}
}
