package ru.alrevia.platform.integration.applications.impl.application;

import java.io.InputStream;

import ru.alrevia.platform.integration.applications.ApplicationItem;
import ru.alrevia.platform.integration.applications.descriptor.ApplicationComponent;
import ru.alrevia.platform.integration.applications.impl.StorageItemAdapter;

/**
 * An item of an application revision: one component of the descriptor, whose bytes the storage
 * adapter keeps at the component's internal location.
 */
public class ApplicationItemImpl implements ApplicationItem {

	protected final ApplicationComponent component;
	protected StorageItemAdapter itemAdapter;

	public ApplicationItemImpl(ApplicationComponent component, StorageItemAdapter itemAdapter) {
		this.component = component;
		this.itemAdapter = itemAdapter;
	}

	public ApplicationComponent getComponent() {
		return component;
	}

	@Override
	public String getId() {
		return component.id;
	}

	@Override
	public String getLocation() {
		return component.internalLocation;
	}

	/**
	 * Items with Maven coordinates get a revision qualifier of their own.
	 */
	@Override
	public boolean isRevisionable() {
		return component.mavenLocation != null;
	}

	@Override
	public InputStream getInputStream() {
		return itemAdapter.getInputStream();
	}
}
