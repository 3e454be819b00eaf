/*
 * Marker subtype of NodeDataProvider; LocalNodeMBeanImpl binds one optionally and prefers it over
 * its own local data.
 */
package ru.alrevia.esb.platform.core.management.node;

public interface ClusterLocalNodeDataProvider extends NodeDataProvider {
	
}
