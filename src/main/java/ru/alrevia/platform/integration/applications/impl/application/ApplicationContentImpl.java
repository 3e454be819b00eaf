/*
 * Holds the content of one application revision in memory: a replaceable descriptor plus items and
 * resources, each kept in a map by location in insertion order. The getters return copied lists,
 * so callers cannot change the maps through them.
 */
package ru.alrevia.platform.integration.applications.impl.application;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import ru.alrevia.platform.integration.applications.AlreviaApplication;
import ru.alrevia.platform.integration.applications.ApplicationItem;
import ru.alrevia.platform.integration.applications.ApplicationResource;
import ru.alrevia.platform.integration.applications.descriptor.ApplicationDescriptor;

/**
 * The content of an application revision: its descriptor, its items by location and its
 * resources by location.
 */
public class ApplicationContentImpl {

	protected ApplicationDescriptor descriptor;
	/**
	 * A second entry at the same location replaces the first one and keeps the first one's place
	 * in the order.
	 */
	protected final Map<String, ApplicationItem> items = new LinkedHashMap<>();
	protected final Map<String, ApplicationResource> resources = new LinkedHashMap<>();

	public ApplicationContentImpl(ApplicationDescriptor descriptor) {
		this.descriptor = descriptor;
	}

	public ApplicationDescriptor getDescriptor() {
		return descriptor;
	}

	public void setDescriptor(ApplicationDescriptor descriptor) {
		this.descriptor = descriptor;
	}

	public List<ApplicationItem> getItems() {
		return new ArrayList<>(items.values());
	}

	public List<ApplicationResource> getResources() {
		return new ArrayList<>(resources.values());
	}

	/**
	 * The items a revision may configure: those of CONFIG components.
	 */
	public List<ApplicationItem> getEditables() {
		// Only ApplicationItemImpl items are examined, since the component type is read from them;
		// any other item, and an item whose component type is null, is left out because the type
		// is compared with equals.
		return items.values().stream()
				.filter(item -> item instanceof ApplicationItemImpl
						&& AlreviaApplication.ITEM_TYPE.CONFIG.equals(((ApplicationItemImpl) item).getComponent().type))
				.collect(Collectors.toList());
	}
}
