/*
 * Single container bean that groups all keystore beans. It is published as an OSGi component so
 * that the factory can inject it and return it from createMBeans. Its JMX qualifier and
 * sub-qualifier are the fixed KeystoresMBean constants, which each keystore bean extends with its
 * own object id.
 */
package ru.alrevia.security.keystore.management.impl;

import javax.management.NotCompliantMBeanException;

import org.osgi.service.component.annotations.Component;

import ru.alrevia.esb.platform.base.management.core.Qualifier;
import ru.alrevia.platform.core.management.object.ContainerMBean;
import ru.alrevia.platform.core.management.object.factory.AbstractObjectContainerMBean;
import ru.alrevia.security.keystore.management.KeystoresMBean;

@ContainerMBean(id = "keystores", subQualifierValue = "keystores")
@Component(service = KeystoresMBeanImpl.class, immediate = true)
public class KeystoresMBeanImpl extends AbstractObjectContainerMBean<KeystoresMBean> implements KeystoresMBean {

    public KeystoresMBeanImpl() throws NotCompliantMBeanException {
        super(KeystoresMBean.class);
    }

    @Override
    public Qualifier getJMXQualifier() {
        return QUALIFIER;
    }

    @Override
    public String getJMXSubQualifier() {
        return SUBQUALIFIER;
    }
}
