/*
 * Management interface that joins the node attributes with access to a data provider, marked for
 * annotated-only export.
 */
package ru.alrevia.esb.platform.core.management.node;

import ru.alrevia.esb.platform.base.management.core.api.MBeanAnnotated;
import ru.alrevia.esb.platform.base.management.core.api.MBeanExportPolicy;

@MBeanAnnotated(policy = MBeanExportPolicy.ANNOTATED_ONLY)
public interface LocalNodeMBean extends NodeMBean, NodeDataProviderAware {

}
