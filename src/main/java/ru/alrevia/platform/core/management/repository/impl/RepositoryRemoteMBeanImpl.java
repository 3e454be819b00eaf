/*
 * Wraps one remote-repository runtime object as an MBean. The factory creates it for objects of
 * the remote repository type and sets the same repositories container as its parent. Its name
 * attribute is the object id.
 */
package ru.alrevia.platform.core.management.repository.impl;

import javax.management.NotCompliantMBeanException;

import ru.alrevia.esb.platform.base.management.core.api.AlreviaRuntimeTyped;
import ru.alrevia.platform.core.management.object.ObjectMBean;
import ru.alrevia.platform.core.management.object.factory.AbstractObjectMBean;
import ru.alrevia.platform.core.management.repository.RepositoriesMBean;
import ru.alrevia.platform.core.management.repository.RepositoryRemoteMBean;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObject;

/**
 * Uses the sub-qualifier name remotes, unlike the local repository bean, which uses repository.
 */
@ObjectMBean(subQualifierName="remotes")
@AlreviaRuntimeTyped(name=RepositoriesMBean.TYPE_REPOSITORY_REMOTE)
public class RepositoryRemoteMBeanImpl extends AbstractObjectMBean<RepositoryRemoteMBean> implements RepositoryRemoteMBean {

	public RepositoryRemoteMBeanImpl(AlreviaRuntimeObject alreviaRuntimeObject) throws NotCompliantMBeanException {
		super(RepositoryRemoteMBean.class, alreviaRuntimeObject);
	}

}
