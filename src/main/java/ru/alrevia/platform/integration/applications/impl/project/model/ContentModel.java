/*
 * Holds an application project's content description, which is scalar metadata plus required and
 * included item lists, and converts it in both directions. load builds it from JSON in two passes:
 * Gson fills the scalar fields, then a traversal collects item objects into the lists. update
 * rebuilds it from an ApplicationProjectContentImpl, and getAsJson writes it back with the item
 * lists as two extra arrays. Both lists are kept out of Gson, so these extra steps alone decide
 * their contents.
 */
package ru.alrevia.platform.integration.applications.impl.project.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ru.alrevia.platform.base.support.JSONUtils;
import ru.alrevia.platform.integration.applications.impl.project.ApplicationProjectContentImpl;
import ru.alrevia.platform.integration.applications.impl.project.ApplicationProjectItemImpl;
import ru.alrevia.platform.integration.applications.impl.project.model.item.BundleItem;
import ru.alrevia.platform.integration.applications.impl.project.model.item.ConfigItem;
import ru.alrevia.platform.integration.applications.impl.project.model.item.ContentModelItem;
import ru.alrevia.platform.integration.applications.impl.project.model.item.ObjectItem;
import ru.alrevia.platform.integration.applications.impl.project.model.item.ResourceItem;
import ru.alrevia.platform.integration.applications.item.project.AlreviaBundleItem;
import ru.alrevia.platform.integration.applications.item.project.AlreviaConfigItem;
import ru.alrevia.platform.integration.applications.item.project.AlreviaObjectItem;
import ru.alrevia.platform.integration.applications.item.project.AlreviaResourceItem;

public class ContentModel {

	/**
	 * Shared with ContentModelItemWrapper, so the model and its items are read and written with
	 * the same pretty-printing Gson.
	 */
	public static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	
	
	public static ContentModel load(JsonObject jsonObject) {
		// Fills only the non-transient metadata fields. Both item lists start empty because Gson
		// skips transient fields and runs the field initializers through the implicit no-arg
		// constructor.
		ContentModel result = GSON.fromJson(jsonObject, ContentModel.class);
		//processing items
		JSONUtils.JsonTraverse traverser = new JSONUtils.JsonTraverse().checker(new ContentChecker(result)); 
		traverser.traverse(jsonObject);		
		return result;
	}
	
	
	String application = "";
	String group = "";
	String version = "";
	/**
	 * Defaults to the construction time as epoch milliseconds in decimal. Gson replaces it when
	 * the loaded JSON has createdOn, and update keeps it unless the properties supply one.
	 */
	String createdOn = "" + Calendar.getInstance().getTimeInMillis();
	String createdBy = "";	
	String modifiedOn = "";
	String modifiedBy = "";
	
	/**
	 * transient keeps both lists out of the plain Gson tree; getAsJson writes them itself under
	 * requirements and items.
	 */
	transient List<ContentModelItem> requiredItems = new ArrayList<>();
	
	transient List<ContentModelItem> includedItems = new ArrayList<>();	

	
	/**
	 * Each property falls back to the field's current value when its key is missing, so a partial
	 * property map leaves the other fields unchanged. Values pass through toString, so non-string
	 * properties are stored in their string form.
	 */
	public void update(ApplicationProjectContentImpl applicationContentImpl) {
		application = applicationContentImpl.getProperties().getOrDefault("application", application).toString();
		group = applicationContentImpl.getProperties().getOrDefault("group", group).toString();
		version = applicationContentImpl.getProperties().getOrDefault("version", version).toString();
		createdOn = applicationContentImpl.getProperties().getOrDefault("createdOn", createdOn).toString();
		createdBy = applicationContentImpl.getProperties().getOrDefault("createdBy", createdBy).toString();		
		modifiedOn = applicationContentImpl.getProperties().getOrDefault("modifiedOn", modifiedOn).toString();
		modifiedBy = applicationContentImpl.getProperties().getOrDefault("modifiedBy", modifiedBy).toString();
		
		// Both lists are rebuilt from scratch, so repeated calls do not accumulate entries; their
		// order follows the iteration order of getItemsMap.
		requiredItems.clear();
		includedItems.clear();
		for (ApplicationProjectItemImpl item : applicationContentImpl.getItemsMap().values()) {
			List<ContentModelItem> targetList;
			if (item.isRequired())
				targetList = requiredItems;
			else
				targetList = includedItems;
			
			ContentModelItem converted = convert(item);
			targetList.add(converted);
		}
	}
	
	
	public JsonObject getAsJson() { 
		// Holds only the non-transient metadata: application, group, version and the created and
		// modified fields. If the tree is not an object, an empty object is returned.
		JsonElement je = GSON.toJsonTree(this, ContentModel.class);
		if (!je.isJsonObject())
			return new JsonObject();
		
		JsonObject result = je.getAsJsonObject(); 
		JsonArray ja = new JsonArray();
		for (ContentModelItem item : requiredItems) {
			// Serializing by the runtime class keeps subclass fields. The item's transient back
			// reference to the model is left out, so no cycle forms.
			JsonElement itemElement = GSON.toJsonTree(item, item.getClass());
			ja.add(itemElement);			
		}
		// On reload each element is found again by ContentChecker only if it has id, scope and
		// type keys, so those fields must be non-null, since Gson omits null fields by default.
		result.add("requirements", ja);
		ja = new JsonArray();
		for (ContentModelItem item : includedItems) {
			JsonElement itemElement = GSON.toJsonTree(item, item.getClass());
			ja.add(itemElement);			
		}
		result.add("items", ja);
		return result;
	}
	
	/**
	 * Maps the item type to a subclass (BUNDLE to BundleItem, CONFIG to ConfigItem, OBJECT to
	 * ObjectItem, RESOURCE to ResourceItem) and copies the common attributes. Any other type
	 * returns null before anything is set.
	 */
	protected ContentModelItem convert(ApplicationProjectItemImpl item) {
		ContentModelItem result = null;
		switch (item.getType()) {
			case BUNDLE: result = new BundleItem();
				break;
			case CONFIG: result = new ConfigItem();
				break;
			case OBJECT: result = new ObjectItem();
				break;
			case RESOURCE: result = new ResourceItem();
				break;
			default: return null;
		}
		// Only items built here get the back reference to this model.
		result.setContentModel(this);
		result.setId(item.getId());		
		result.setGhost(item.isGhost()); 
		result.setIgnored(item.isIgnored());
		result.setItemScope(item.getScope());
		result.setItemType(item.getType());		
		result.setRequired(item.isRequired());
		// Without a colocation group the id stays null, and Gson leaves that key out of the
		// output.
		if (item.getColocationGroup() != null) {
			result.setColocationGroupId(item.getColocationGroup().getId());
		}
		// Bundle fields are copied only when the source implements AlreviaBundleItem. ObjectItem
		// and ConfigItem both extend BundleItem, so they can hold these fields too.
		if (item instanceof AlreviaBundleItem) {
			BundleItem tmpResult = (BundleItem)result;
			AlreviaBundleItem tmpItem = (AlreviaBundleItem)item;
			
			tmpResult.setBundleId(tmpItem.getBundleId());
			tmpResult.setBundleSymbolicName(tmpItem.getBundleSymbolicName());		
		}
		if (item instanceof AlreviaObjectItem) {
			ObjectItem tmpResult = (ObjectItem)result;
			AlreviaObjectItem tmpItem = (AlreviaObjectItem)item;
			
		}
		if (item instanceof AlreviaConfigItem) {
			ConfigItem tmpResult = (ConfigItem)result;
			AlreviaConfigItem tmpItem = (AlreviaConfigItem)item;
			
		}
		if (item instanceof AlreviaResourceItem) {
			ResourceItem tmpResult = (ResourceItem)result;
			AlreviaResourceItem tmpItem = (AlreviaResourceItem)item;
			
		}
		
		return result;
	}


	public String getApplication() {
		return application;
	}


	public void setApplication(String application) {
		this.application = application;
	}


	public String getGroup() {
		return group;
	}


	public void setGroup(String group) {
		this.group = group;
	}


	public String getVersion() {
		return version;
	}


	public void setVersion(String version) {
		this.version = version;
	}


	public String getCreatedOn() {
		return createdOn;
	}


	public void setCreatedOn(String createdOn) {
		this.createdOn = createdOn;
	}


	public String getCreatedBy() {
		return createdBy;
	}


	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}




	public String getModifiedOn() {
		return modifiedOn;
	}


	public void setModifiedOn(String modifiedOn) {
		this.modifiedOn = modifiedOn;
	}


	public String getModifiedBy() {
		return modifiedBy;
	}


	public void setModifiedBy(String modifiedBy) {
		this.modifiedBy = modifiedBy;
	}


	/**
	 * Returns the live list, not a copy, so changes made through it show up in getAsJson.
	 */
	public List<ContentModelItem> getRequiredItems() {
		return requiredItems;
	}

	public List<ContentModelItem> getIncludedItems() {
		return includedItems;
	}

	
	
}
