/*
 * Checks how RepositoryMBeanFactory maps a runtime object's type to an MBean: the repository type
 * gives RepositoryMBeanImpl, the remote repository type gives RepositoryRemoteMBeanImpl, and any
 * other type gives null. The factory's repositoriesMBean field has to be set before createMBean is
 * called, since a created repository MBean takes that container as its parent.
 */
package ru.alrevia.platform.core.management.repository.impl;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

import ru.alrevia.platform.base.objects.service.impl.TrackedAlreviaObject;
import ru.alrevia.platform.core.management.object.AlreviaRuntimeObjectMBean;
import ru.alrevia.platform.core.management.repository.RepositoriesMBean;
import ru.alrevia.platform.objects.runtime.impl.AlreviaRuntimeObjectImpl;

class RepositoryMBeanFactoryTest {

    @Test
    void localAndRemoteRepositoriesGetTheirMBeansUnderTheContainerOtherTypesNone() throws Exception {
        RepositoryMBeanFactory factory = new RepositoryMBeanFactory();
        factory.repositoriesMBean = new RepositoriesMBeanImpl();
        AlreviaRuntimeObjectMBean local = factory.createMBean(object("r1", RepositoriesMBean.TYPE_REPOSITORY));
        AlreviaRuntimeObjectMBean remote = factory.createMBean(object("r2", RepositoriesMBean.TYPE_REPOSITORY_REMOTE));
        assertInstanceOf(RepositoryMBeanImpl.class, local);
        assertInstanceOf(RepositoryRemoteMBeanImpl.class, remote);
        // An identity check: the parent is the very container object set on the factory, not a
        // copy.
        assertSame(factory.repositoriesMBean, ((RepositoryMBeanImpl) local).getParentMBean());
        assertNull(factory.createMBean(object("c1", "alrevia.runtime.connector")));
    }

    private static AlreviaRuntimeObjectImpl object(String id, String type) {
        return new AlreviaRuntimeObjectImpl(TrackedAlreviaObject.create(null, id, type));
    }
}
