package ru.alrevia.platform.core.management.object.factory;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.management.NotCompliantMBeanException;

import ru.alrevia.esb.platform.base.management.core.Qualifier;
import ru.alrevia.esb.platform.base.management.core.api.AnnotatedMBean;
import ru.alrevia.platform.core.management.object.AlreviaRuntimeItemMBean;
import ru.alrevia.platform.core.management.object.MBeanUtils;

/**
 * The place of an MBean in the runtime MBean tree: parent, children, sub-path and the key=value
 * pair of its level. The object name is calculated by MBeanUtils from this chain.
 */
public abstract class AbstractItemMBean<I> extends AnnotatedMBean<I> implements AlreviaRuntimeItemMBean {

	protected AlreviaRuntimeItemMBean parentMBean;

	protected String parentSubPath = "";

	protected String subQualifierName = JMX_SUBQUALIFIER_AUTO;

	protected String subQualifierValue;

	protected final Map<String, AlreviaRuntimeItemMBean> childMBeans = Collections.synchronizedMap(new LinkedHashMap<>());

	protected AbstractItemMBean(Class<I> mbeanInterface) throws NotCompliantMBeanException {
		super(mbeanInterface);
	}

	/**
	 * The calculated object name as a qualifier: the domain with the first pair, then one level per
	 * further pair.
	 */
	@Override
	public Qualifier getJMXQualifier() {
		String name = MBeanUtils.addNamespace(MBeanUtils.calculateJmxObjectName(this));
		int colon = name.indexOf(':');
		Qualifier result = null;
		for (String pair : name.substring(colon + 1).split(",")) {
			String[] keyValue = pair.split("=", 2);
			result = result == null ? new Qualifier(name.substring(0, colon), keyValue[0], keyValue[1]) : result.qualifier(keyValue[0], keyValue[1]);
		}
		return result;
	}

	@Override
	public AlreviaRuntimeItemMBean getParentMBean() {
		return parentMBean == null ? DEFAULT_PARENT_MBEAN : parentMBean;
	}

	/**
	 * Moves this MBean under the given parent (null: under the root).
	 */
	@Override
	public void setParentMBean(AlreviaRuntimeItemMBean mBean) {
		if (parentMBean != null) {
			parentMBean.removeChildMBean(this);
		}
		parentMBean = mBean;
		if (mBean != null) {
			mBean.addChildMBean(this);
		}
	}

	@Override
	public String getParentSubPath() {
		return parentSubPath;
	}

	@Override
	public void setParentSubPath(String subPath) {
		this.parentSubPath = subPath;
	}

	@Override
	public Map<String, AlreviaRuntimeItemMBean> getChildMBeans() {
		return childMBeans;
	}

	@Override
	public void addChildMBean(AlreviaRuntimeItemMBean mBean) {
		childMBeans.put(mBean.getId(), mBean);
	}

	@Override
	public void removeChildMBean(AlreviaRuntimeItemMBean mBean) {
		childMBeans.remove(mBean.getId(), mBean);
	}

	@Override
	public String getJMXSubQualifierName() {
		return subQualifierName;
	}

	@Override
	public void setJMXSubQualifierName(String subQualifierName) {
		this.subQualifierName = subQualifierName;
	}

	@Override
	public String getJMXSubQualifierValue() {
		return subQualifierValue;
	}

	@Override
	public void setJMXSubQualifierValue(String value) {
		this.subQualifierValue = value;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Class<? extends AlreviaRuntimeItemMBean> getMBeanClass() {
		return (Class<? extends AlreviaRuntimeItemMBean>) getMBeanInterface();
	}
}
