package ru.alrevia.platform.profiles.runtime.impl;

import ru.alrevia.platform.profiles.runtime.Profile;

/**
 * Holds the id and type of a profile, set as bean properties.
 */
public abstract class AbstractProfile implements Profile {

	protected String id;
	protected String type;

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getType() {
		return type;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setType(String type) {
		this.type = type;
	}
}
