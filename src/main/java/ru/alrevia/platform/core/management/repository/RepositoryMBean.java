/*
 * Declares the management view of one local repository, exporting only its name as an annotated
 * attribute.
 */
package ru.alrevia.platform.core.management.repository;

import ru.alrevia.esb.platform.base.management.core.api.Attribute;
import ru.alrevia.esb.platform.base.management.core.api.MBeanAnnotated;
import ru.alrevia.esb.platform.base.management.core.api.MBeanExportPolicy;
import ru.alrevia.platform.core.management.object.AlreviaRuntimeObjectMBean;

@MBeanAnnotated(policy=MBeanExportPolicy.ANNOTATED_ONLY)
public interface RepositoryMBean extends AlreviaRuntimeObjectMBean {
	/**
	 * The name is the runtime object id itself, so no separate name is stored.
	 */
	@Attribute(desc = "Repository name")
	public default String getName() {
		return getObjectId();
	}
}
