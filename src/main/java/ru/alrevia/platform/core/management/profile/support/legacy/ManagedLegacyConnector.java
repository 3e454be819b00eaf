/*
 * Holds the attributes read for one declared connector. Each fluent setter stores its value and
 * returns this, so a caller can fill an instance in one chain, and the matching getter reads the
 * value back.
 */
package ru.alrevia.platform.core.management.profile.support.legacy;

import ru.alrevia.esb.platform.base.management.core.utils.ManagedObject;

/**
 * A connector that a bundle declares by a capability in the alrevia.runtime.connector namespace.
 */
public class ManagedLegacyConnector extends ManagedObject {

	/**
	 * Every attribute stays null until its setter is called; no setter checks or converts its
	 * argument.
	 */
	protected String name;
	protected String system;
	protected String factoryId;
	protected String registeredName;
	protected String classifier;
	protected String displayName;
	protected String direction;

	/**
	 * Returning this lets calls chain, e.g. new
	 * ManagedLegacyConnector().name(n).system(s).direction(d).
	 */
	public ManagedLegacyConnector name(String name) {
		this.name = name;
		return this;
	}

	public ManagedLegacyConnector system(String system) {
		this.system = system;
		return this;
	}

	public ManagedLegacyConnector factoryId(String factoryId) {
		this.factoryId = factoryId;
		return this;
	}

	public ManagedLegacyConnector registeredName(String registeredName) {
		this.registeredName = registeredName;
		return this;
	}

	public ManagedLegacyConnector classifier(String classifier) {
		this.classifier = classifier;
		return this;
	}

	public ManagedLegacyConnector displayName(String displayName) {
		this.displayName = displayName;
		return this;
	}

	public ManagedLegacyConnector direction(String direction) {
		this.direction = direction;
		return this;
	}

	/**
	 * Getters return the stored value exactly as it was set, null included.
	 */
	public String getName() {
		return name;
	}

	public String getSystem() {
		return system;
	}

	public String getFactoryId() {
		return factoryId;
	}

	public String getRegisteredName() {
		return registeredName;
	}

	public String getClassifier() {
		return classifier;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getDirection() {
		return direction;
	}
}
