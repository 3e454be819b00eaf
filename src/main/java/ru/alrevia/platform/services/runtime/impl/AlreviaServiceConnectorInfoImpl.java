/*
 * Mutable bean holding one connector's profile id, service id, direction and endpoint. Its setters
 * fill it and the AlreviaServiceConnectorInfo getters read it back.
 */
package ru.alrevia.platform.services.runtime.impl;

import ru.alrevia.platform.services.runtime.AlreviaServiceConnectorInfo;

/**
 * A connector of a profile as a connector bundle publishes it (Blueprint properties), for the
 * AlreviaServiceConnectorRegistry.
 */
public class AlreviaServiceConnectorInfoImpl implements AlreviaServiceConnectorInfo {

	private String profileId;
	private String serviceId;
	/**
	 * A free-form string with no check of its value; every field stays null until its setter is
	 * called.
	 */
	private String direction;
	private String endpoint;

	@Override
	public String getProfileId() {
		return profileId;
	}

	public void setProfileId(String profileId) {
		this.profileId = profileId;
	}

	@Override
	public String getServiceId() {
		return serviceId;
	}

	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	@Override
	public String getDirection() {
		return direction;
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}

	@Override
	public String getEndpoint() {
		return endpoint;
	}

	public void setEndpoint(String endpoint) {
		this.endpoint = endpoint;
	}

}
