package ru.alrevia.platform.core.management.object;

/**
 * An item of the runtime MBean tree that groups object MBeans (objects, repositories, ...).
 */
public interface AlreviaRuntimeObjectContainerMBean extends AlreviaRuntimeItemMBean {

}
