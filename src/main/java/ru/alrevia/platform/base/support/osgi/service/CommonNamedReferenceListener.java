/*
 * Keeps registered services in a map keyed by a name that subclasses derive in getObjectName.
 * Callers can look a service up by name, test whether a name is present and list the names in
 * sorted order. register stores the service and then runs the doAfterRegister hook. unregister
 * runs the doBeforeUnregister hook first and then removes the entry by name.
 */
package ru.alrevia.platform.base.support.osgi.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osgi.framework.ServiceReference;

public abstract class CommonNamedReferenceListener<T> implements NamedReferenceListener<T> {

    protected Map<String, T> registeredReferences = new HashMap<String, T>();

    @Override
    public void register(T service) throws Exception {
        // ServiceReference arguments are ignored; only service objects are stored.
        if (service instanceof ServiceReference) return;
        String key = getObjectName(service);
        // A second service with the same name replaces the first.
        registeredReferences.put(key, service);
        doAfterRegister(service);
    }

    protected void doAfterRegister(T service) throws Exception {
    }

    protected void doBeforeUnregister(T service) throws Exception {
    }

    @Override
    public void unregister(T service) throws Exception {
        // Unlike register, a null service is also ignored here.
        if (service == null || service instanceof ServiceReference) return;
        doBeforeUnregister(service);
        // Removal is by name, so it removes whatever service is currently stored under that name.
        registeredReferences.remove(getObjectName(service));
    }

    @Override
    public List<String> getReferenceNames() {
        // Returns a sorted copy; changing it does not affect the registered map.
        List<String> result = new ArrayList<String>(registeredReferences.keySet());
        Collections.sort(result);
        return result;
    }

    @Override
    public T getReference(String referenceName) {
        return registeredReferences.get(referenceName);
    }

    @Override
    public boolean isRegistered(String referenceName) {
        return registeredReferences.containsKey(referenceName);
    }

    protected abstract String getObjectName(T service);

}
