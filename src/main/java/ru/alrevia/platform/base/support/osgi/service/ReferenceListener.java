/*
 * Receives services as they are registered and unregistered; either call may throw.
 */
package ru.alrevia.platform.base.support.osgi.service;

public interface ReferenceListener<T> {

    void register(T service) throws Exception;

    void unregister(T service) throws Exception;
}
