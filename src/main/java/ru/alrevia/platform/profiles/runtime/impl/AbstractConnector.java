/*
 * Keeps a connector's ID, type, protocol and classifier in setter-filled fields and exposes them
 * through typed getters and through name lookup in getProperty.
 */
package ru.alrevia.platform.profiles.runtime.impl;

import ru.alrevia.platform.profiles.runtime.Connector;

public abstract class AbstractConnector implements Connector {
	public static final String PROP_ID = "id";
	public static final String PROP_TYPE = "type";
	public static final String PROP_PROTOCOL = "protocol";
	public static final String PROP_CLASSIFIER = "classifier";
	/**
	 * Optional prefix for getProperty names, so "connector.id" and "id" resolve alike.
	 */
	public static final String CONNECTOR_PREFIX = "connector.";
	
	protected String id;
	protected String type;
	protected String protocol;
	protected String classifier;

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public String getProtocol() {
		return protocol;
	}

	@Override
	public String getClassifier() {
		return classifier;
	}
	
	/**
	 * Strips the prefix once and compares case-sensitively: "connector.protocol" yields
	 * getProtocol(), while "connector.connector.id" and any unknown name yield null. Lookups go
	 * through the getters, so subclass overrides apply.
	 */
	@Override
	public String getProperty(String propertyName) {
		String name = propertyName;
		if (name.startsWith(CONNECTOR_PREFIX)) {
			name = name.substring(CONNECTOR_PREFIX.length());
		}
		if (PROP_ID.equals(name)) {
			return getId();
		}
		if (PROP_TYPE.equals(name)) {
			return getType();
		}
		if (PROP_PROTOCOL.equals(name)) {
			return getProtocol();
		}
		if (PROP_CLASSIFIER.equals(name)) {
			return getClassifier();
		}
		return null;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}
	
	public void setClassifier(String classifier) {
		this.classifier = classifier;
	}
}
