package ru.alrevia.platform.integration.applications.impl.project.model.item;

/**
 * Content model item kept in a bundle; object and config items extend it.
 */
public class BundleItem extends ContentModelItem {

	long bundleId;
	String bundleSymbolicName;

	public long getBundleId() {
		return bundleId;
	}

	public void setBundleId(long bundleId) {
		this.bundleId = bundleId;
	}

	public String getBundleSymbolicName() {
		return bundleSymbolicName;
	}

	public void setBundleSymbolicName(String bundleSymbolicName) {
		this.bundleSymbolicName = bundleSymbolicName;
	}
}
