/*
 * Holds the constants that name the data-management category as a key-value pair.
 */
package ru.alrevia.platform.modules.data.management;

import ru.alrevia.esb.platform.base.management.core.ManagementCore;
import ru.alrevia.esb.platform.base.management.core.Qualifier;

public interface DataManagementMBean {
	String DATA_MANAGEMENT_KEY = "category";
	String DATA_MANAGEMENT_VALUE = "data-management";
	/**
	 * Applies ManagementCore.Q_RUNTIME's qualifier method to the pair category=data-management.
	 */
	Qualifier Q_DATA_MANAGEMENT = ManagementCore.Q_RUNTIME.qualifier(DATA_MANAGEMENT_KEY, DATA_MANAGEMENT_VALUE);
}
