/*
 * Base for application storages: keeps the name, the enabled flag and an ordered info map. The
 * enabled flag is false until setEnabled is called, and subclasses fill the info map through
 * setInfo for getInfo to expose.
 */
package ru.alrevia.platform.integration.applications.storage;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.alrevia.platform.integration.applications.ApplicationStorage;

/**
 * Name, enabled flag and descriptive info (such as provider and path) of a storage.
 */
public abstract class AbstractApplicationStorage implements ApplicationStorage {

	protected String name;

	protected boolean enabled = false;

	/**
	 * LinkedHashMap keeps entries in the order setInfo first added them; setting an existing key
	 * again replaces its value in place.
	 */
	protected final Map<String, String> info = new LinkedHashMap<>();

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public void setEnabled(boolean isEnabled) {
		this.enabled = isEnabled;
	}

	protected void setInfo(String key, String value) {
		info.put(key, value);
	}

	public Map<String, String> getInfo() {
		return info;
	}
}
