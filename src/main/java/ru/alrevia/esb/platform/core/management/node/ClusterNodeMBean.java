/*
 * Marker extension of NodeMBean that declares no members of its own.
 */
package ru.alrevia.esb.platform.core.management.node;

public interface ClusterNodeMBean extends NodeMBean {

}
