/*
 * Pairs an AlreviaRuntimeItemMBean with the OSGi service registration that publishes it. The
 * registration includes a "jmx.objectname" property computed from the MBean when none is given. A
 * holder is built with create, or built and registered in one step with the static register.
 * Instance register always drops any earlier registration first, then merges default properties
 * and registers under the item interface plus DynamicMBean and MBeanRegistration. unregister ends
 * the service and resets the registration properties.
 */
package ru.alrevia.platform.core.management.object.impl;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import javax.management.DynamicMBean;
import javax.management.MBeanRegistration;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.platform.core.management.object.AlreviaRuntimeItemMBean;
import ru.alrevia.platform.core.management.object.MBeanUtils;

/**
 * This class incapsulates JMX MBean entity
 */
public class MBeanHolder<T extends AlreviaRuntimeItemMBean> {

    private static final Logger log = LoggerFactory.getLogger(MBeanHolder.class);

    /**
     * Null until a registration succeeds, and reset to null by unregister; it tells whether a
     * service is currently live.
     */
    ServiceRegistration<?> registration;

    /**
     * Copied from mbean.getId() once at creation and not refreshed afterwards.
     */
    public String objectId;

    public T mbean;

    /**
     * mbean must be non-null because getId is called on it. bundleContext stays null here, so
     * registering such a holder fails inside register's try block and is only logged.
     */
    public static <S extends AlreviaRuntimeItemMBean> MBeanHolder<S> create(S mbean)	 {
        MBeanHolder<S> result = new MBeanHolder<>();
        result.mbean = mbean;
        result.objectId = mbean.getId();
        return result;
    }

    /**
     * Registers new mbean as osgi service
     * @param mbeanClass mbean interface to register under; if null, the mbean's own class is used
     * @param mbean dynamic mbean instance
     * @param properties service registration properties
     * @param bundleContext bundle context used for registration
     * @return holder of the registered mbean
     */
    public static <S extends AlreviaRuntimeItemMBean> MBeanHolder<S> register(Class<? extends S> mbeanClass, S mbean, Dictionary<String, Object> properties, BundleContext bundleContext) {
        MBeanHolder<S> result = create(mbean);
        result.bundleContext = bundleContext;
        if (properties != null) {
            result.clearProperties();
            Enumeration<String> keys = properties.keys();
            while (keys.hasMoreElements()) {
                String key = keys.nextElement();
                result.registrationProperties.put(key, properties.get(key));
            }
        }
        // A null class falls back to the MBean's own getMBeanClass.
        if (mbeanClass != null) {
            result.register(mbeanClass);
        } else {
            result.register();
        }
        return result;
    }

    /**
     * Nothing in this class adds entries. loadDefaultProperties copies any defaults into the
     * registration properties, overwriting keys with the same name.
     */
    Dictionary<String, Object> registrationPropertiesDefaults = new Hashtable<>();

    Dictionary<String, Object> registrationProperties = new Hashtable<>();

    /**
     * Bundle context used to register mbeans.
     */
    BundleContext bundleContext;

    public void clearProperties() {
        registrationProperties = new Hashtable<>();
    }

    protected void loadDefaultProperties() {
        Iterator<String> iter = registrationPropertiesDefaults.keys().asIterator();
        while(iter.hasNext()) {
            String key = iter.next();
            registrationProperties.put(key, registrationPropertiesDefaults.get(key));
        }
    }
    /**
     * Registers its mbean as osgi service
     */
    public void register() {
    	// A holder without an MBean does nothing and registers no service.
    	if (mbean == null) {
    		return;
    	}
    	// getMBeanClass may return null, as DEFAULT_PARENT_MBEAN's does. getName is then called
    	// outside the try block, so a null class throws instead of being logged.
    	register(mbean.getMBeanClass());
    }

    /**
     * Registers its mbean as osgi service
     */
    public void register(Class<? extends AlreviaRuntimeItemMBean> mbeanClass) {
    	if (mbean == null) {
    		return;
    	}
    	// Removing the old service first keeps a holder from ever owning two live registrations of
    	// the same MBean.
    	if (registration != null) {
    		unregister();
    	}
        // OSGi rejects a service object that is not an instance of every listed class, so the
        // MBean must implement all three; otherwise registerService throws, and the catch below
        // logs it.
        String[] classes = new String[] {
                mbeanClass.getName()
                ,DynamicMBean.class.getName()
                ,MBeanRegistration.class.getName()
        };
        loadDefaultProperties();
        // A caller-supplied object name is kept; otherwise the name is computed from the MBean,
        // and MBeanUtils adds the namespace.
        if (registrationProperties.get("jmx.objectname") == null) {
            registrationProperties.put("jmx.objectname", MBeanUtils.addNamespace(MBeanUtils.calculateJmxObjectName(mbean)));
        }
        try {
            registration = bundleContext.registerService(classes, mbean, registrationProperties);
        } catch (Exception e) {
            log.error("Error registering MBean [" + mbean.getId() + "]", e);
        }
    }

    /**
     * Unregisters its mbean osgi service
     */
    public void unregister() {
        if (registration != null) {
            try {
                // Errors from unregistering, such as a service that is already gone, are ignored,
                // and the field is cleared anyway.
                registration.unregister();
            }
            catch (Exception e) {
            }
            registration = null;
        }
        clearProperties();
    }



}
