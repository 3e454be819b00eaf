/*
 * Marks the JMX container that groups all data mappers, and fixes its qualifier so each mapper's
 * object name can be built beneath it.
 */
package ru.alrevia.platform.modules.data.datamapper.management;

import ru.alrevia.esb.platform.base.management.core.Qualifier;
import ru.alrevia.esb.platform.base.management.core.api.MBeanAnnotated;
import ru.alrevia.esb.platform.base.management.core.api.MBeanExportPolicy;
import ru.alrevia.platform.core.management.object.AlreviaRuntimeObjectContainerMBean;
import ru.alrevia.platform.modules.data.management.DataManagementMBean;

@MBeanAnnotated(policy = MBeanExportPolicy.ANNOTATED_ONLY)
public interface DataMappersMBean extends AlreviaRuntimeObjectContainerMBean {
    public static final String DATA_MAPPERS_KEY = "datamodule";
    public static final String DATA_MAPPERS_VALUE = "data-mappers";
	/**
	 * Nests datamodule=data-mappers under Q_DATA_MANAGEMENT. AbstractDataMapperMBean.getQualifier
	 * adds one data-mapper level below this qualifier.
	 */
	public static final Qualifier Q_DATA_MAPPERS = DataManagementMBean.Q_DATA_MANAGEMENT.qualifier(DATA_MAPPERS_KEY, DATA_MAPPERS_VALUE);
}
