/*
 * Joins the runtime container contract with ProfileManager, so one MBean both sits in the runtime
 * MBean tree and exposes profile operations. Removal warnings that come from extending
 * ProfileManager are silenced.
 */
package ru.alrevia.platform.core.management.profile;

import ru.alrevia.esb.platform.base.management.core.api.MBeanAnnotated;
import ru.alrevia.esb.platform.base.management.core.api.MBeanExportPolicy;
import ru.alrevia.platform.core.management.object.AlreviaRuntimeObjectContainerMBean;
import ru.alrevia.platform.core.management.profile.support.legacy.ProfileManager;

/**
 * The "profiles" container: the profile operations of ProfileManager over JMX.
 */
@SuppressWarnings("removal")
@MBeanAnnotated(policy = MBeanExportPolicy.ANNOTATED_ONLY)
public interface ProfilesMBean extends AlreviaRuntimeObjectContainerMBean, ProfileManager {

	/**
	 * ProfileMBeanFactory lists this type, so the manager routes profile objects to that factory.
	 */
	String TYPE_PROFILE = "alrevia.runtime.profile";
}
