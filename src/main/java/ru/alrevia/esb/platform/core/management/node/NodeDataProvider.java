/*
 * Supplies the same node attributes as NodeMBean, serving as the delegate behind
 * LocalNodeMBeanImpl's getters.
 */
package ru.alrevia.esb.platform.core.management.node;

public interface NodeDataProvider extends NodeMBean {

}
