/*
 * Adds name-based lookup of registered services and a list of their names to the
 * register/unregister contract.
 */
package ru.alrevia.platform.base.support.osgi.service;

import java.util.List;

public interface NamedReferenceListener<T> extends ReferenceListener<T> {
    
    List<String> getReferenceNames();
    T getReference(String referenceName);
    
    boolean isRegistered(String referenceName);

}
