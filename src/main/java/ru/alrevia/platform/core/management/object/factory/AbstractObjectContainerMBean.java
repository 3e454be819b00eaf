package ru.alrevia.platform.core.management.object.factory;

import javax.management.NotCompliantMBeanException;

import ru.alrevia.platform.base.objects.AlreviaObject;
import ru.alrevia.platform.base.objects.AlreviaObjectService;
import ru.alrevia.platform.core.management.object.AlreviaRuntimeObjectContainerMBean;
import ru.alrevia.platform.core.management.object.ContainerMBean;

/**
 * A container MBean: its id and the value of its level come from its {@link ContainerMBean}
 * annotation, the key of its level is "subgroup" (for example "subgroup=objects").
 */
public abstract class AbstractObjectContainerMBean<I> extends AbstractItemMBean<I> implements AlreviaRuntimeObjectContainerMBean {

	protected String id;

	protected AbstractObjectContainerMBean(Class<I> mbeanInterface) throws NotCompliantMBeanException {
		super(mbeanInterface);
		subQualifierName = JMX_SUBPATH_QUALIFIER;
		ContainerMBean annotation = getClass().getAnnotation(ContainerMBean.class);
		if (annotation != null) {
			id = annotation.id();
			subQualifierValue = annotation.subQualifierValue();
		}
	}

	@Override
	public String getId() {
		return id;
	}

	/**
	 * The full id of the object found by id or name; IllegalArgumentException when none matches.
	 */
	protected static String findObjectFullId(AlreviaObjectService alreviaObjectService, String idOrName, String runtimeType) {
		AlreviaObject object = alreviaObjectService.findObject(idOrName, runtimeType);
		if (object == null) {
			throw new IllegalArgumentException("Object [" + idOrName + ":" + runtimeType + "] not found");
		}
		return object.getObjectFullId();
	}
}
