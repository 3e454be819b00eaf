/*
 * Keeps three pieces of shared state: the bound factories in bind order, the container MBeans each
 * factory registered, and one registered object MBean per full id. A non-null bundleContext marks
 * the active phase. Factories bound before activation only join the list and get their containers
 * in activate. The same monitor guards every method that changes this state, so listener callbacks
 * and factory binding never interleave with a refresh. Activation registers the root containers,
 * then those of earlier factories, then subscribes to the object service, and rebuilds objects
 * last.
 */
package ru.alrevia.platform.core.management.object.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.platform.core.management.object.AlreviaRuntimeItemMBean;
import ru.alrevia.platform.core.management.object.AlreviaRuntimeObjectMBean;
import ru.alrevia.platform.core.management.object.AlreviaRuntimeObjectMBeanFactory;
import ru.alrevia.platform.core.management.object.MBeanFactory;
import ru.alrevia.platform.core.management.object.MBeanUtils;
import ru.alrevia.platform.core.management.object.factory.impl.AlreviaObjectMBeanFactory;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObject;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObjectService;

/**
 * Builds the runtime MBean tree: registers the MBeans each factory adds once (its containers) and
 * one MBean per runtime object, made by the factory whose MBeanFactory annotation names the
 * object's type, else by a "*" factory, else by the root factory (the "objects" container). Each
 * MBean is an OSGi service with a jmx.objectname property, so Karaf's MBean server publishes it.
 * It follows the runtime object service, so objects that come and go get and lose their MBeans.
 */
@Component(service = AlreviaRuntimeObjectMBeanManager.class, immediate = true)
public class AlreviaRuntimeObjectMBeanManager implements AlreviaRuntimeObjectService.Listener {

	private static final Logger log = LoggerFactory.getLogger(AlreviaRuntimeObjectMBeanManager.class);

	/**
	 * Only the first factory in list order that declares the wildcard is used as the fallback.
	 */
	private static final String ANY_TYPE = "*";

	/**
	 * A mandatory reference means Declarative Services activates this component only once the
	 * object service is bound.
	 */
	@Reference(cardinality = ReferenceCardinality.MANDATORY)
	AlreviaRuntimeObjectService runtimeObjectService;

	/**
	 * Null before activate and after deactivate. Add, modify and factory binding test it so that
	 * nothing is registered while the component is inactive.
	 */
	protected BundleContext bundleContext;

	/**
	 * Built in activate and used by getFactory when no bound factory claims a type, so every
	 * object gets some factory.
	 */
	protected AlreviaRuntimeObjectMBeanFactory rootFactory;

	/**
	 * Kept in bind order. getFactory scans it in that order, so when two factories list the same
	 * type, the earlier one wins.
	 */
	protected final List<AlreviaRuntimeObjectMBeanFactory> factories = new ArrayList<>();

	/**
	 * Kept per factory so that unregistering one factory removes exactly the containers it added.
	 * The root factory has an entry too.
	 */
	protected final Map<AlreviaRuntimeObjectMBeanFactory, List<AlreviaRuntimeItemMBeanInfo<?>>> containers = new HashMap<>();

	/**
	 * Keyed by object full id, which keeps at most one live MBean per object.
	 */
	protected final Map<String, AlreviaRuntimeObjectMBeanInfo> objects = new HashMap<>();

	@Reference(cardinality = ReferenceCardinality.MULTIPLE, policy = ReferencePolicy.DYNAMIC, unbind = "removeFactory")
	public synchronized void addFactory(AlreviaRuntimeObjectMBeanFactory factory) {
		factories.add(factory);
		if (bundleContext != null) {
			// When the component is active, the new factory's containers are registered and every
			// object is rebuilt, so objects of types it now serves move to it.
			registerContainers(factory);
			refresh();
		}
	}

	public synchronized void removeFactory(AlreviaRuntimeObjectMBeanFactory factory) {
		factories.remove(factory);
		if (bundleContext != null) {
			// The refresh hands objects this factory had built to the next matching factory or to
			// the root factory.
			unregisterContainers(factory);
			refresh();
		}
	}

	@Activate
	public synchronized void activate(ComponentContext componentContext) {
		// The bundle context must be set first, because registerContainers registers services
		// through it.
		bundleContext = componentContext.getBundleContext();
		rootFactory = new AlreviaObjectMBeanFactory(this);
		registerContainers(rootFactory);
		for (AlreviaRuntimeObjectMBeanFactory factory : factories) {
			registerContainers(factory);
		}
		// A callback from another thread waits on this monitor until activate returns. addObject
		// removes any earlier entry first, so an object added both by that callback and by refresh
		// ends with one MBean.
		runtimeObjectService.addListener(this);
		refresh();
	}

	@Deactivate
	public synchronized void deactivate() {
		// The listener is removed first so that no callback can register new MBeans during
		// teardown.
		runtimeObjectService.removeListener(this);
		// The key set is copied because removeObject mutates the map during the loop.
		for (String objectFullId : new ArrayList<>(objects.keySet())) {
			removeObject(objectFullId);
		}
		for (AlreviaRuntimeObjectMBeanFactory factory : new ArrayList<>(containers.keySet())) {
			unregisterContainers(factory);
		}
		// Clearing the context makes later bind, add and modify calls skip registration.
		bundleContext = null;
	}

	/**
	 * Makes the MBeans of all runtime objects anew.
	 */
	public synchronized void refresh() {
		// Every object MBean is removed before rebuilding, so objects no longer in the service
		// lose their MBeans.
		for (String objectFullId : new ArrayList<>(objects.keySet())) {
			removeObject(objectFullId);
		}
		for (AlreviaRuntimeObject runtimeObject : new ArrayList<>(runtimeObjectService.getObjects())) {
			addObject(runtimeObject);
		}
	}

	/**
	 * Not synchronized, because it only reads from the object service and touches none of the maps
	 * here.
	 */
	public Collection<? extends AlreviaRuntimeObject> findObjects(String osgiFilter) throws InvalidSyntaxException {
		return runtimeObjectService.findObjects(FrameworkUtil.createFilter(osgiFilter));
	}

	@Override
	public synchronized void objectAdded(AlreviaRuntimeObject runtimeObject) {
		if (bundleContext != null) {
			addObject(runtimeObject);
		}
	}

	@Override
	public synchronized void objectModified(AlreviaRuntimeObject runtimeObject) {
		if (bundleContext != null) {
			// The new MBean may come from another factory if the object's type changed.
			removeObject(runtimeObject.getObjectFullId());
			addObject(runtimeObject);
		}
	}

	@Override
	public synchronized void objectRemoved(AlreviaRuntimeObject runtimeObject) {
		// No active-state check is needed: after deactivate the map is empty, so this does
		// nothing.
		removeObject(runtimeObject.getObjectFullId());
	}

	/**
	 * Example: with factories [A supporting "*", B supporting "alrevia.runtime.profile"], a
	 * profile object returns B, a type "x" returns A, and with no factories the root factory is
	 * used. A factory without the annotation matches nothing.
	 */
	protected AlreviaRuntimeObjectMBeanFactory getFactory(String type) {
		AlreviaRuntimeObjectMBeanFactory anyType = null;
		for (AlreviaRuntimeObjectMBeanFactory factory : factories) {
			MBeanFactory annotation = factory.getClass().getAnnotation(MBeanFactory.class);
			List<String> types = annotation == null ? List.of() : Arrays.asList(annotation.supportedTypes());
			if (types.contains(type)) {
				return factory;
			}
			if (anyType == null && types.contains(ANY_TYPE)) {
				anyType = factory;
			}
		}
		return anyType != null ? anyType : rootFactory;
	}

	protected void addObject(AlreviaRuntimeObject runtimeObject) {
		// Dropping any existing registration first makes add act as replace for an id already
		// present.
		removeObject(runtimeObject.getObjectFullId());
		AlreviaRuntimeObjectMBeanFactory factory = getFactory(runtimeObject.getType());
		AlreviaRuntimeObjectMBean mbean;
		try {
			// A throwing or null-returning factory leaves the object without an MBean and out of
			// the objects map. Other objects still go on.
			mbean = factory.createMBean(runtimeObject);
		} catch (Exception e) {
			log.error("Error creating MBean for [" + runtimeObject.getObjectFullId() + "]", e);
			return;
		}
		if (mbean == null) {
			return;
		}
		AlreviaRuntimeObjectMBeanInfo info = (AlreviaRuntimeObjectMBeanInfo) MBeanUtils.createMBeanInfo(mbean);
		info.factory = factory;
		info.register(bundleContext);
		objects.put(runtimeObject.getObjectFullId(), info);
	}

	protected void removeObject(String objectFullId) {
		AlreviaRuntimeObjectMBeanInfo info = objects.remove(objectFullId);
		if (info != null) {
			info.unregister();
			// The parent link is cleared after unregistering.
			info.mbeanHolder.mbean.setParentMBean(null);
		}
	}

	protected void registerContainers(AlreviaRuntimeObjectMBeanFactory factory) {
		List<AlreviaRuntimeItemMBeanInfo<?>> infos = new ArrayList<>();
		// Each MBean gets its own info record tagged with the factory, so unregisterContainers can
		// find it by that factory.
		for (AlreviaRuntimeItemMBean mbean : factory.createMBeans()) {
			AlreviaRuntimeItemMBeanInfo<?> info = MBeanUtils.createMBeanInfo(mbean);
			info.factory = factory;
			info.register(bundleContext);
			infos.add(info);
		}
		containers.put(factory, infos);
	}

	protected void unregisterContainers(AlreviaRuntimeObjectMBeanFactory factory) {
		// Null when the factory never had containers registered, for example if it was unbound
		// while the component was inactive.
		List<AlreviaRuntimeItemMBeanInfo<?>> infos = containers.remove(factory);
		if (infos != null) {
			infos.forEach(AlreviaRuntimeItemMBeanInfo::unregister);
		}
	}
}
