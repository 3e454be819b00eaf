/*
 * Under the ANNOTATED_ONLY policy only annotated members are exported: the object id as an
 * attribute and the configuration as an INFO operation. Both read their values through
 * getRuntimeObject().
 */
package ru.alrevia.platform.core.management.object;

import javax.management.MBeanOperationInfo;

import ru.alrevia.esb.platform.base.management.core.api.Attribute;
import ru.alrevia.esb.platform.base.management.core.api.MBeanAnnotated;
import ru.alrevia.esb.platform.base.management.core.api.MBeanExportPolicy;
import ru.alrevia.esb.platform.base.management.core.api.Operation;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObject;

/**
 * An item of the runtime MBean tree that stands for one runtime object.
 */
@MBeanAnnotated(policy = MBeanExportPolicy.ANNOTATED_ONLY)
public interface AlreviaRuntimeObjectMBean extends AlreviaRuntimeItemMBean {

	/**
	 * This method is not annotated, so it is not exported. It must return a non-null object, or
	 * both default methods throw NullPointerException.
	 */
	AlreviaRuntimeObject getRuntimeObject();

	@Attribute(desc = "Object id")
	default String getObjectId() {
		return getRuntimeObject().getId();
	}

	@Operation(desc = "Reads the configuration of the object", impact = MBeanOperationInfo.INFO)
	default String readConfiguration() {
		return getRuntimeObject().getConfiguration();
	}
}
