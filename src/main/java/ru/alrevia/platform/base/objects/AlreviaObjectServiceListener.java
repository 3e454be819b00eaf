/*
 * Receives the object service's events when a tracked object, ghosts included, is added, modified
 * or removed.
 */
package ru.alrevia.platform.base.objects;

/**
 * Listener for AlreviaObject service
 */
public interface AlreviaObjectServiceListener {

    public void objectAdded(AlreviaObject object);

    public void objectModified(AlreviaObject object);

    public void objectRemoved(AlreviaObject object);
}
