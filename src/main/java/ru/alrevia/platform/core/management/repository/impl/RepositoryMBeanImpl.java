/*
 * Wraps one local-repository runtime object as an MBean. The factory creates it for objects of the
 * local repository type and sets the repositories container as its parent. Its name attribute
 * comes from the interface default, which returns the object id.
 */
package ru.alrevia.platform.core.management.repository.impl;

import javax.management.NotCompliantMBeanException;

import ru.alrevia.esb.platform.base.management.core.api.AlreviaRuntimeTyped;
import ru.alrevia.platform.core.management.object.ObjectMBean;
import ru.alrevia.platform.core.management.object.factory.AbstractObjectMBean;
import ru.alrevia.platform.core.management.repository.RepositoriesMBean;
import ru.alrevia.platform.core.management.repository.RepositoryMBean;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObject;

@ObjectMBean(subQualifierName="repository")
@AlreviaRuntimeTyped(name=RepositoriesMBean.TYPE_REPOSITORY)
public class RepositoryMBeanImpl extends AbstractObjectMBean<RepositoryMBean> implements RepositoryMBean {

	/**
	 * A NotCompliantMBeanException from the base class makes the factory log the error and return
	 * null.
	 */
	public RepositoryMBeanImpl(AlreviaRuntimeObject alreviaRuntimeObject) throws NotCompliantMBeanException {
		super(RepositoryMBean.class, alreviaRuntimeObject);
	}

}
