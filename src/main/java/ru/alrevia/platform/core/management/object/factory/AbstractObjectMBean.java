package ru.alrevia.platform.core.management.object.factory;

import javax.management.NotCompliantMBeanException;

import ru.alrevia.platform.core.management.object.AlreviaRuntimeObjectMBean;
import ru.alrevia.platform.core.management.object.ObjectMBean;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObject;

/**
 * The MBean of one runtime object; the value of its level is the object id. The key comes from
 * its {@link ObjectMBean} annotation; without one the key is generated and the object's type is
 * put in between as a sub-path, so objects of different types with the same id stay apart.
 */
public abstract class AbstractObjectMBean<I> extends AbstractItemMBean<I> implements AlreviaRuntimeObjectMBean {

	protected AlreviaRuntimeObject runtimeObject;

	@SuppressWarnings("unchecked")
	protected AbstractObjectMBean(Class<? super I> mbeanInterface, AlreviaRuntimeObject alreviaRuntimeObject) throws NotCompliantMBeanException {
		super((Class<I>) mbeanInterface);
		this.runtimeObject = alreviaRuntimeObject;
		subQualifierValue = alreviaRuntimeObject.getId();
		ObjectMBean annotation = getClass().getAnnotation(ObjectMBean.class);
		if (annotation != null) {
			subQualifierName = annotation.subQualifierName();
		} else {
			parentSubPath = alreviaRuntimeObject.getType();
		}
	}

	@Override
	public AlreviaRuntimeObject getRuntimeObject() {
		return runtimeObject;
	}

	@Override
	public String getId() {
		return runtimeObject.getObjectFullId();
	}
}
