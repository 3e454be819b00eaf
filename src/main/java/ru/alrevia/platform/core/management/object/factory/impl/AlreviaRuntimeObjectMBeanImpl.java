package ru.alrevia.platform.core.management.object.factory.impl;

import javax.management.NotCompliantMBeanException;

import ru.alrevia.platform.core.management.object.AlreviaRuntimeObjectMBean;
import ru.alrevia.platform.core.management.object.factory.AbstractObjectMBean;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObject;

/**
 * MBean for a single runtime object, exposed through the AlreviaRuntimeObjectMBean interface. All
 * behaviour comes from AbstractObjectMBean.
 */
public class AlreviaRuntimeObjectMBeanImpl extends AbstractObjectMBean<AlreviaRuntimeObjectMBean> implements AlreviaRuntimeObjectMBean {
    public AlreviaRuntimeObjectMBeanImpl(AlreviaRuntimeObject alreviaRuntimeObject) throws NotCompliantMBeanException {
        super(AlreviaRuntimeObjectMBean.class, alreviaRuntimeObject);
    }
}
