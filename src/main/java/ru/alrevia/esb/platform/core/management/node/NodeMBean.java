/*
 * Read-only management view of one node: platform version, HTTP and SSH ports, UI and cluster
 * flags, cluster address, node id, and consumer and producer state. Each getter carries an
 * Attribute description, and the interface is marked for annotated-only export. Ports and the
 * cluster address are exposed as strings, not numbers.
 */
package ru.alrevia.esb.platform.core.management.node;

import ru.alrevia.esb.platform.base.management.core.api.Attribute;
import ru.alrevia.esb.platform.base.management.core.api.MBeanAnnotated;
import ru.alrevia.esb.platform.base.management.core.api.MBeanExportPolicy;

@MBeanAnnotated(policy = MBeanExportPolicy.ANNOTATED_ONLY)
public interface NodeMBean {

	@Attribute(desc = "Alrevia Platform version")
	String getAlreviaPlatformVersion();

	@Attribute(desc = "HTTP port")
	String getHttpPort();

	@Attribute(desc = "SSH port")
	String getSshPort();

	@Attribute(desc = "UI enabled")
	boolean isUIEnabled();

	@Attribute(desc = "Cluster enabled")
	boolean isClusterEnabled();

	@Attribute(desc = "Cluster IP")
	String getClusterIP();

	@Attribute(desc = "Cluster port")
	String getClusterPort();

	@Attribute(desc = "Node id")
	String getNodeId();

	@Attribute(desc = "Consumer started")
	boolean isConsumerStarted();

	@Attribute(desc = "Producer started")
	boolean isProducerStarted();	
	
}
