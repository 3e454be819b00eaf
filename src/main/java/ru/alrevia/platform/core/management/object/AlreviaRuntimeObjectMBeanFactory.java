package ru.alrevia.platform.core.management.object;

import java.util.List;

import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObject;

/**
 * Makes the MBeans for the runtime object types named by its {@link MBeanFactory} annotation.
 * Published as an OSGi service; the MBean manager registers what it makes.
 */
public interface AlreviaRuntimeObjectMBeanFactory {

	/**
	 * The MBean of one runtime object, or null when this factory makes none for it.
	 */
	<T extends AlreviaRuntimeObjectMBean> T createMBean(AlreviaRuntimeObject alreviaRuntimeObject);

	/**
	 * The MBeans this factory adds to the tree once, such as its container.
	 */
	List<? extends AlreviaRuntimeItemMBean> createMBeans();
}
