/*
 * Holds a project version's properties and its items keyed by id in insertion order, and converts
 * them to and from the JSON of ContentModel. unmarshall rebuilds everything from JSON, creating an
 * item class per item type and one shared ColocationGroup object per group id. The add methods
 * include objects and resources, creating items as needed; addObject also pulls in aggregation
 * targets as required items and links them through requiredBy. addItem, ignoreItem and removeItem
 * act only on items already present and throw ItemNotFoundException otherwise.
 */
package ru.alrevia.platform.integration.applications.impl.project;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import ru.alrevia.esb.resources.AlreviaResource;
import ru.alrevia.platform.base.objects.AlreviaObject;
import ru.alrevia.platform.base.support.JSONUtils;
import ru.alrevia.platform.integration.applications.AlreviaApplication;
import ru.alrevia.platform.integration.applications.ApplicationProjectItem;
import ru.alrevia.platform.integration.applications.exceptions.ItemException;
import ru.alrevia.platform.integration.applications.exceptions.ItemIsGhostException;
import ru.alrevia.platform.integration.applications.exceptions.ItemNotFoundException;
import ru.alrevia.platform.integration.applications.impl.project.item.ObjectItemImpl;
import ru.alrevia.platform.integration.applications.impl.project.item.ResourceItemImpl;
import ru.alrevia.platform.integration.applications.impl.project.model.ContentModel;
import ru.alrevia.platform.integration.applications.impl.project.model.item.BundleItem;
import ru.alrevia.platform.integration.applications.impl.project.model.item.ContentModelItem;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObject;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObjectResource;

/**
 * The content of a project version: its properties (application, group, version, ...) and its
 * items by id. It is stored as the JSON of ContentModel.
 */
public class ApplicationProjectContentImpl {

	protected final Map<String, Object> properties = new HashMap<>();
	/**
	 * Insertion order is kept, and the builder writes items in that order.
	 */
	protected final Map<String, ApplicationProjectItemImpl> items = new LinkedHashMap<>();

	public Map<String, Object> getProperties() {
		return properties;
	}

	/**
	 * Returns the live map, so changes through it change the content.
	 */
	public Map<String, ApplicationProjectItemImpl> getItemsMap() {
		return items;
	}

	/**
	 * A copy, so changing the list leaves the content as it is.
	 */
	public List<ApplicationProjectItem> getItems() {
		return new ArrayList<>(items.values());
	}

	/**
	 * For example, getItems(ObjectItemImpl.class) returns only the object items, cast to that
	 * class.
	 */
	public <T> List<T> getItems(Class<T> itemClass) {
		return items.values().stream().filter(itemClass::isInstance).map(itemClass::cast).collect(Collectors.toList());
	}

	public String marshall() {
		ContentModel model = new ContentModel();
		// The model is filled from this content; marshall itself only serializes it.
		model.update(this);
		return ContentModel.GSON.toJson(model.getAsJson());
	}

	/**
	 * Replaces properties and items with those of the JSON; the requiredBy links are not stored.
	 */
	public void unmarshall(String data) {
		ContentModel model = ContentModel.load(JSONUtils.getJsonRootObject(data));
		// Only these seven property keys are overwritten; any other keys already in the map stay.
		properties.put("application", model.getApplication());
		properties.put("group", model.getGroup());
		properties.put("version", model.getVersion());
		properties.put("createdOn", model.getCreatedOn());
		properties.put("createdBy", model.getCreatedBy());
		properties.put("modifiedOn", model.getModifiedOn());
		properties.put("modifiedBy", model.getModifiedBy());
		items.clear();
		// Scoped to this call: items with the same group id in the JSON end up sharing one
		// ColocationGroup object.
		Map<String, ApplicationProjectItemImpl.ColocationGroup> groups = new HashMap<>();
		// Included items come first and required ones after, so if an id appears in both lists,
		// the required entry replaces the included one in the map.
		List<ContentModelItem> modelItems = new ArrayList<>(model.getIncludedItems());
		modelItems.addAll(model.getRequiredItems());
		for (ContentModelItem modelItem : modelItems) {
			ApplicationProjectItemImpl item;
			switch (modelItem.getItemType()) {
			case OBJECT:
			case CONFIG:
				ObjectItemImpl objectItem = new ObjectItemImpl(modelItem.getId());
				objectItem.type = modelItem.getItemType();
				// OBJECT and CONFIG model items are taken to be BundleItems; any other class fails
				// this cast.
				objectItem.setBundleId(((BundleItem) modelItem).getBundleId());
				objectItem.setBundleSymbolicName(((BundleItem) modelItem).getBundleSymbolicName());
				item = objectItem;
				break;
			case RESOURCE:
				item = new ResourceItemImpl(modelItem.getId(), modelItem.getItemScope());
				break;
			default:
				item = new ApplicationProjectItemImpl(modelItem.getId(), modelItem.getItemType());
			}
			item.setScope(modelItem.getItemScope());
			item.setRequired(modelItem.isRequired());
			item.setIgnored(modelItem.isIgnored());
			item.setGhost(modelItem.isGhost());
			if (modelItem.getColocationGroupId() != null) {
				item.setColocationGroup(groups.computeIfAbsent(modelItem.getColocationGroupId(),
						ApplicationProjectItemImpl.ColocationGroup::new));
			}
			items.put(item.getId(), item);
		}
	}

	/**
	 * Matches by id only, so the argument can be any item carrying the same id.
	 */
	protected ApplicationProjectItemImpl getExisting(ApplicationProjectItem item) throws ItemException {
		ApplicationProjectItemImpl existing = items.get(item.getId());
		if (existing == null) {
			throw new ItemNotFoundException(null, null, item.getId());
		}
		return existing;
	}

	/**
	 * Includes an item of the content: a required item becomes an included one.
	 */
	public void addItem(ApplicationProjectItem item) throws ItemException {
		ApplicationProjectItemImpl existing = getExisting(item);
		// A ghost item cannot be included.
		if (existing.isGhost()) {
			throw new ItemIsGhostException(null, null, item.getId());
		}
		// Including also clears an earlier ignore.
		existing.setRequired(false);
		existing.setIgnored(false);
	}

	/**
	 * An ignored required item is left out of the requirements of the build.
	 */
	public void ignoreItem(ApplicationProjectItem item) throws ItemException {
		getExisting(item).setIgnored(true);
	}

	public void removeItem(ApplicationProjectItem item) throws ItemException {
		ApplicationProjectItemImpl existing = getExisting(item);
		// Removing an item also takes it out of every other item's requiredBy; items left with an
		// empty requiredBy stay in the map.
		items.remove(existing.getId());
		for (ApplicationProjectItemImpl other : items.values()) {
			other.getRequiredBy().remove(existing);
		}
	}

	/**
	 * Includes the object and the objects colocated with it (one colocation group), and marks as
	 * required the targets of its aggregation relations that live elsewhere.
	 */
	public ApplicationProjectItem addObject(AlreviaRuntimeObject runtimeObject) {
		// A new group named by the object's full id is made on each call, so adding an object
		// again moves it and its colocated objects into a fresh group.
		ApplicationProjectItemImpl.ColocationGroup group = new ApplicationProjectItemImpl.ColocationGroup(
				runtimeObject.getObjectFullId());
		ApplicationProjectItemImpl result = includeObject(runtimeObject, group);
		for (AlreviaRuntimeObject colocated : runtimeObject.getColocatedObjects()) {
			includeObject(colocated, group);
		}
		runtimeObject.getSubordRelations().stream()
				.filter(relation -> AlreviaObject.OBJECT_RELATION.AGGREGATION.equals(relation.getType())
						&& !relation.getTarget().isColocatedWith(runtimeObject))
				.forEach(relation -> {
					// An existing target keeps its state, so an included target stays included and
					// only gains the link.
					ApplicationProjectItemImpl target = items.get(relation.getTarget().getObjectFullId());
					if (target == null) {
						target = new ObjectItemImpl(relation.getTarget());
						target.setRequired(true);
						items.put(target.getId(), target);
					}
					// The check keeps the requiredBy entry from being repeated when the same
					// object is added twice.
					if (!target.getRequiredBy().contains(result)) {
						target.getRequiredBy().add(result);
					}
				});
		return result;
	}

	protected ApplicationProjectItemImpl includeObject(AlreviaRuntimeObject runtimeObject,
			ApplicationProjectItemImpl.ColocationGroup group) {
		// An existing item, even a required one, becomes included and joins the given group.
		ApplicationProjectItemImpl item = items.get(runtimeObject.getObjectFullId());
		if (item == null) {
			item = new ObjectItemImpl(runtimeObject);
			items.put(item.getId(), item);
		}
		item.setRequired(false);
		item.setColocationGroup(group);
		return item;
	}

	/**
	 * The scope goes through its string form to toScope, which matches names without case.
	 */
	public ApplicationProjectItem addResource(AlreviaRuntimeObjectResource runtimeObjectResource) {
		return includeResource(runtimeObjectResource.getResourceUrl(),
				ApplicationProjectItemImpl.toScope(String.valueOf(runtimeObjectResource.getScope())));
	}

	public ApplicationProjectItem addResource(AlreviaResource alreviaResource) {
		return includeResource(alreviaResource.getURL(),
				ApplicationProjectItemImpl.toScope(String.valueOf(alreviaResource.getScope())));
	}

	protected ApplicationProjectItem includeResource(String url, AlreviaApplication.ITEM_SCOPE scope) {
		// An existing item keeps the scope it was created with; only its required flag is cleared.
		ApplicationProjectItemImpl item = items.get(url);
		if (item == null) {
			item = new ResourceItemImpl(url, scope);
			items.put(url, item);
		}
		item.setRequired(false);
		return item;
	}
}
