package ru.alrevia.platform.core.management.object.impl;

import ru.alrevia.platform.core.management.object.AlreviaRuntimeObjectContainerMBean;

/**
 * Item info typed for container MBeans. It adds no state to the base class.
 */
public class AlreviaRuntimeObjectContainerMBeanInfo extends AlreviaRuntimeItemMBeanInfo<AlreviaRuntimeObjectContainerMBean>{
    // TODO Add secondary objects (bundles, features etc.)
}
