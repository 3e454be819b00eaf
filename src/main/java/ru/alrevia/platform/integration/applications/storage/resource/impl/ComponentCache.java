/*
 * Keeps components keyed by getComponentKey(). A second put with the same key replaces the first
 * but keeps the first one's position.
 */
package ru.alrevia.platform.integration.applications.storage.resource.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Loaded components by their component key, in the order they were put.
 */
public class ComponentCache<C extends AbstractResourceComponent<?>> {

	protected final Map<String, C> components = new LinkedHashMap<>();

	public void put(C component) {
		components.put(component.getComponentKey(), component);
	}

	public C get(String key) {
		return components.get(key);
	}

	public C remove(String key) {
		return components.remove(key);
	}

	public Collection<C> values() {
		// Returns a new list, so callers can iterate over it while the cache changes.
		return new ArrayList<>(components.values());
	}
}
