/*
 * OSGi component that builds management beans for runtime objects of the keystore runtime type.
 * For each object, createMBean reads keystoreType and builds either a JWK bean or a generic bean,
 * and both get the injected KeystoreManager. createMBeans returns only the injected container
 * bean. Both references are mandatory, so Declarative Services activates the factory only after
 * the manager and the container are available.
 */
package ru.alrevia.security.keystore.management.impl;

import java.util.Collections;
import java.util.List;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.platform.core.management.object.AlreviaRuntimeItemMBean;
import ru.alrevia.platform.core.management.object.AlreviaRuntimeObjectMBean;
import ru.alrevia.platform.core.management.object.AlreviaRuntimeObjectMBeanFactory;
import ru.alrevia.platform.core.management.object.MBeanFactory;
import ru.alrevia.platform.core.management.object.factory.AbstractMBeanFactory;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObject;
import ru.alrevia.security.keystore.management.KeystoresMBean;
import ru.alrevia.security.keystore.runtime.KeystoreManager;

@MBeanFactory(id = "keystore-factory", supportedTypes = KeystoresMBean.KEYSTORE_RUNTIME_TYPE)
@Component(
        service = AlreviaRuntimeObjectMBeanFactory.class,
        immediate = true
)
public class KeystoreMBeanFactory extends AbstractMBeanFactory {
    private static final Logger LOG = LoggerFactory.getLogger(KeystoreMBeanFactory.class);

    @Reference(cardinality = ReferenceCardinality.MANDATORY)
    KeystoreManager keystoreManager;

    /**
     * The container is itself a DS component, registered under its implementation class, which
     * makes this injection possible.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY)
    KeystoresMBeanImpl keystoresMBean;

    @Override
    public <T extends AlreviaRuntimeObjectMBean> T createMBean(AlreviaRuntimeObject alreviaRuntimeObject) {
        try {
            // Example: with no keystoreType attribute the value is "pkcs12", so the generic bean
            // is built.
            String keystoreType = alreviaRuntimeObject.getAttributeOrDefault("keystoreType", "pkcs12").toString();
            // The comparison is case-sensitive; "JWK" or any other value falls through to the
            // generic bean.
            if ("jwk".equals(keystoreType)) {
                return (T) new JWKKeystoreMBeanImpl(alreviaRuntimeObject, keystoreManager);
            } else {
                return (T) new KeystoreMBeanImpl<>(alreviaRuntimeObject, keystoreManager);
            }
        } catch (Exception e) {
            // A failing constructor is logged with the object's full id and does not propagate;
            // the method then returns null.
            LOG.error("Error creating MBean for [" + alreviaRuntimeObject.getObjectFullId() + "]", e);
        }
        return null;
    }

    @Override
    public List<? extends AlreviaRuntimeItemMBean> createMBeans() {
        return Collections.singletonList(keystoresMBean);
    }

}
