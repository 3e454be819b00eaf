package ru.alrevia.esb.platform.base.management.core;

/**
 * Roots of the platform's JMX names. Every runtime MBean of this node hangs under Q_RUNTIME.
 */
public final class ManagementCore {

	public static final String DOMAIN = "ru.alrevia.esb";

	/** The local node: "ru.alrevia.esb:localNode=0.0.0.0". */
	public static final Qualifier Q_LOCAL_NODE = new Qualifier(DOMAIN, "localNode", "0.0.0.0");

	/** "ru.alrevia.esb:localNode=0.0.0.0,group=runtime" */
	public static final Qualifier Q_RUNTIME = Q_LOCAL_NODE.qualifier("group", "runtime");

	private ManagementCore() {
	}
}
