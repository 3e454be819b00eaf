/*
 * Checks that the factory gives a keystore runtime object without a keystore type the base
 * KeystoreMBeanImpl, named beneath the keystores MBean in JMX, and that this base MBean rejects
 * adding or removing keys.
 */
package ru.alrevia.security.keystore.management.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.naming.OperationNotSupportedException;

import org.junit.jupiter.api.Test;

import ru.alrevia.platform.base.objects.service.impl.TrackedAlreviaObject;
import ru.alrevia.platform.core.management.object.AlreviaRuntimeObjectMBean;
import ru.alrevia.platform.core.management.object.MBeanUtils;
import ru.alrevia.platform.objects.runtime.impl.AlreviaRuntimeObjectImpl;
import ru.alrevia.security.keystore.management.KeystoresMBean;

class KeystoreMBeanFactoryTest {

    @Test
    void aKeystoreWithoutTypeGetsTheBaseMBeanUnderKeystoresWhichRefusesKeyChanges() throws Exception {
        KeystoreMBeanFactory factory = new KeystoreMBeanFactory();
        // The parent keystores MBean is set before createMBean; the expected name places ks1
        // beneath security=keystores.
        factory.keystoresMBean = new KeystoresMBeanImpl();
        AlreviaRuntimeObjectMBean mbean = factory.createMBean(
                new AlreviaRuntimeObjectImpl(TrackedAlreviaObject.create(null, "ks1", KeystoresMBean.KEYSTORE_RUNTIME_TYPE)));
        assertEquals(KeystoreMBeanImpl.class, mbean.getClass());
        String name = MBeanUtils.calculateJmxObjectName(mbean);
        assertTrue(name.endsWith("security=keystores,keystore=ks1"), name);
        KeystoreMBeanImpl<?> keystore = (KeystoreMBeanImpl<?>) mbean;
        // The base MBean supports neither key change and signals that with
        // OperationNotSupportedException.
        assertThrows(OperationNotSupportedException.class, () -> keystore.addKey("a", "{}"));
        assertThrows(OperationNotSupportedException.class, () -> keystore.removeKey("a"));
    }
}
