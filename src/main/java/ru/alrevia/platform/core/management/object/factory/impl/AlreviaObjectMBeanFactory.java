/*
 * Builds MBeans for runtime objects of any type and supplies one shared container MBean that each
 * created object MBean gets as its parent. The constructor builds the container once. createMBean
 * wraps a runtime object and links it to that container. createMBeans gives the container the
 * runtime object MBean manager and then hands it out. If the container could not be built, the
 * field stays null, object MBeans get no parent and createMBeans returns an empty list.
 */
package ru.alrevia.platform.core.management.object.factory.impl;

import java.util.ArrayList;
import java.util.List;

import javax.management.NotCompliantMBeanException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.platform.core.management.object.AlreviaRuntimeItemMBean;
import ru.alrevia.platform.core.management.object.AlreviaRuntimeObjectMBean;
import ru.alrevia.platform.core.management.object.MBeanFactory;
import ru.alrevia.platform.core.management.object.factory.AbstractMBeanFactory;
import ru.alrevia.platform.core.management.object.impl.AlreviaRuntimeObjectMBeanManager;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObject;

@MBeanFactory(id = "root-object-factory", supportedTypes = "*")
public class AlreviaObjectMBeanFactory extends AbstractMBeanFactory {
    private static final Logger log = LoggerFactory.getLogger(AlreviaObjectMBeanFactory.class);

    protected ObjectsContainerMBeanImpl objectsContainerMBeanImpl;

    protected AlreviaRuntimeObjectMBeanManager objectMBeanManager;

    public AlreviaObjectMBeanFactory(AlreviaRuntimeObjectMBeanManager objectMBeanManager) {
        this.objectMBeanManager = objectMBeanManager;
        try {
            this.objectsContainerMBeanImpl = new ObjectsContainerMBeanImpl();
        } catch (NotCompliantMBeanException e) {
            log.error("Error creating MBean for ObjectsContainerMBean", e);
        }
    }

    public void activate() {

    }

    @Override
    public <T extends AlreviaRuntimeObjectMBean> T createMBean(AlreviaRuntimeObject alreviaRuntimeObject) {
        try {
            AlreviaRuntimeObjectMBeanImpl result = new AlreviaRuntimeObjectMBeanImpl(alreviaRuntimeObject);
            // Skipped when the constructor failed to build the container, which leaves the new
            // MBean without a parent.
            if(objectsContainerMBeanImpl!=null){
                result.setParentMBean(objectsContainerMBeanImpl);
            }
            // Unchecked cast: the caller's T must accept AlreviaRuntimeObjectMBeanImpl.
            return (T) result;
        } catch (NotCompliantMBeanException e) {
            log.error("Error creating MBean for [" + alreviaRuntimeObject.getObjectFullId() + "]", e);
        }
        // Reached only after a NotCompliantMBeanException, so callers must handle a null result.
        return null;
    }

    @Override
    public List<? extends AlreviaRuntimeItemMBean> createMBeans() {
        List<AlreviaRuntimeItemMBean> result = new ArrayList<>();
        if(objectsContainerMBeanImpl!=null) {
            // The manager is assigned again on every call, just before the container is returned.
            objectsContainerMBeanImpl.manager = this.objectMBeanManager;
            result.add(objectsContainerMBeanImpl);
        }
        return result;
    }
}
