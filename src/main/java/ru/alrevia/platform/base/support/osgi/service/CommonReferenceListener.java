/*
 * Keeps registered service objects in a list and ignores ServiceReference arguments. Subclasses
 * can override a hook that runs after registering and one that runs before unregistering.
 */
package ru.alrevia.platform.base.support.osgi.service;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.ServiceReference;

public class CommonReferenceListener<T> implements ReferenceListener<T> {

    protected List<T> registeredReferences = new ArrayList<>();

    @Override
    public void register(T service) {
        if (service instanceof ServiceReference) return;
        // Duplicates are kept: registering the same object twice lists it twice.
        registeredReferences.add(service);
        doAfterRegister(service);
    }

    protected void doAfterRegister(T service) {
    }

    protected void doBeforeUnregister(T service) {
    }

    @Override
    public void unregister(T service) {
        if (service instanceof ServiceReference) return;
        // The hook runs only for an object already in the list; remove then drops the first equal
        // element.
        if (registeredReferences.contains(service)) {
            doBeforeUnregister(service);
            registeredReferences.remove(service);
        }
    }

}
