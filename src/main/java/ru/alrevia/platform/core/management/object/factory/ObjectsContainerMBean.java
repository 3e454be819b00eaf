/*
 * Declares the JMX operations of the objects container, which ObjectsContainerMBeanImpl serves.
 * Refresh and findObjects reach AlreviaRuntimeObjectMBeanManager, while the three lifecycle
 * operations go to the runtime object manager after resolving idOrName and runtimeType to a full
 * id. The impact values mark the lifecycle operations and refresh as actions and findObjects as a
 * read-only query.
 */
package ru.alrevia.platform.core.management.object.factory;

import javax.management.MBeanOperationInfo;

import ru.alrevia.esb.platform.base.management.core.api.MBeanAnnotated;
import ru.alrevia.esb.platform.base.management.core.api.MBeanExportPolicy;
import ru.alrevia.esb.platform.base.management.core.api.Operation;
import ru.alrevia.esb.platform.base.management.core.api.Parameter;
import ru.alrevia.platform.core.management.object.AlreviaRuntimeObjectContainerMBean;

/**
 * The "objects" container: lifecycle of runtime objects by id or name and runtime type. Each
 * lifecycle operation answers {"result", "affected", "message"} as JSON.
 */
@MBeanAnnotated(policy = MBeanExportPolicy.ANNOTATED_ONLY)
public interface ObjectsContainerMBean extends AlreviaRuntimeObjectContainerMBean {

	/**
	 * Object MBeans are dropped and made again from the runtime object service's current objects,
	 * while the container MBeans stay registered.
	 */
	@Operation(desc = "Rebuilds the MBeans of all runtime objects", impact = MBeanOperationInfo.ACTION)
	void refresh();

	/**
	 * With both flags false, the plain start runs. The returned JSON always has a result key,
	 * while affected and message appear only when the outcome carries them.
	 */
	@Operation(desc = "Starts the runtime object", impact = MBeanOperationInfo.ACTION)
	String startBundle(@Parameter(name = "idOrName", desc = "Id or name of the object") String idOrName,
			@Parameter(name = "runtimeType", desc = "Runtime type of the object") String runtimeType,
			@Parameter(name = "forced", desc = "Forced start") boolean forced,
			@Parameter(name = "soft", desc = "Soft start") boolean soft) throws Exception;

	/**
	 * The stop flags are chosen the same way as the start flags, and the JSON reply has the same
	 * shape.
	 */
	@Operation(desc = "Stops the runtime object", impact = MBeanOperationInfo.ACTION)
	String stopBundle(@Parameter(name = "idOrName", desc = "Id or name of the object") String idOrName,
			@Parameter(name = "runtimeType", desc = "Runtime type of the object") String runtimeType,
			@Parameter(name = "forced", desc = "Forced stop") boolean forced,
			@Parameter(name = "soft", desc = "Soft stop") boolean soft) throws Exception;

	/**
	 * The uninstall flags are chosen the same way as the start flags, and the JSON reply has the
	 * same shape.
	 */
	@Operation(desc = "Uninstalls the runtime object", impact = MBeanOperationInfo.ACTION)
	String uninstallBundle(@Parameter(name = "idOrName", desc = "Id or name of the object") String idOrName,
			@Parameter(name = "runtimeType", desc = "Runtime type of the object") String runtimeType,
			@Parameter(name = "forced", desc = "Forced uninstall") boolean forced,
			@Parameter(name = "soft", desc = "Soft uninstall") boolean soft) throws Exception;

	/**
	 * The manager parses the filter with FrameworkUtil.createFilter, so malformed LDAP syntax
	 * raises InvalidSyntaxException instead of giving an empty array.
	 */
	@Operation(desc = "Full ids of the runtime objects that match the OSGi filter, as a JSON array", impact = MBeanOperationInfo.INFO)
	String findObjects(@Parameter(name = "osgiFilter", desc = "OSGi (LDAP) filter over the object attributes") String osgiFilter) throws Exception;
}
