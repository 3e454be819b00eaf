/*
 * Gives access to a NodeDataProvider; LocalNodeMBeanImpl always returns its local provider here.
 */
package ru.alrevia.esb.platform.core.management.node;

public interface NodeDataProviderAware {

	NodeDataProvider getDataProvider();
}
