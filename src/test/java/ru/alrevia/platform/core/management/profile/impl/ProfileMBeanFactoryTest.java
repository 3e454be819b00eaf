package ru.alrevia.platform.core.management.profile.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import ru.alrevia.platform.base.objects.service.impl.TrackedAlreviaObject;
import ru.alrevia.platform.core.management.object.AlreviaRuntimeObjectMBean;
import ru.alrevia.platform.core.management.object.MBeanUtils;
import ru.alrevia.platform.objects.runtime.impl.AlreviaRuntimeObjectImpl;

class ProfileMBeanFactoryTest {

    @Test
    void aProfileMBeanHangsUnderTheProfilesContainer() throws Exception {
        ProfileMBeanFactory factory = new ProfileMBeanFactory();
        factory.profilesMBean = new ProfilesMBeanImpl();
        AlreviaRuntimeObjectMBean mbean = factory.createMBean(
                new AlreviaRuntimeObjectImpl(TrackedAlreviaObject.create(null, "p1", "alrevia.runtime.profile")));
        assertEquals(factory.profilesMBean, mbean.getParentMBean());
        String name = MBeanUtils.calculateJmxObjectName(mbean);
        assertTrue(name.contains("subgroup=profiles") && name.endsWith("=p1"), name);
    }
}
