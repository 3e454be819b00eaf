/*
 * Turns one JSON object recognised as a content item into a typed ContentModelItem and files it in
 * the owning ContentModel. ContentChecker creates one wrapper per matching object. wrap picks the
 * subclass from the type value, sets type and scope, then appends the item to the required or
 * included list. Any failure is logged and that object is skipped, so one bad item does not stop
 * the whole load.
 */
package ru.alrevia.platform.integration.applications.impl.project.model;

import com.google.gson.JsonObject;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.platform.base.support.JSONUtils;
import ru.alrevia.platform.integration.applications.AlreviaApplication;
import ru.alrevia.platform.integration.applications.impl.project.model.item.BundleItem;
import ru.alrevia.platform.integration.applications.impl.project.model.item.ConfigItem;
import ru.alrevia.platform.integration.applications.impl.project.model.item.ContentModelItem;
import ru.alrevia.platform.integration.applications.impl.project.model.item.ObjectItem;
import ru.alrevia.platform.integration.applications.impl.project.model.item.ResourceItem;

public class ContentModelItemWrapper extends JSONUtils.ObjectWrapper {
	private static final Logger LOG = LoggerFactory.getLogger(ContentModelItemWrapper.class);

	
	/**
	 * Only checks that the keys are present, not their values, so an unknown type passes here and
	 * is dropped later in wrap.
	 */
	public static boolean isModelItem(JsonObject object) {
		return object.has("id") && 
				object.has("scope") &&
				object.has("type");
	}
	
	ContentModel contentModel;
	ContentModelItem contentModelItem;
	
	public ContentModelItemWrapper(ContentModel contentModel) {
		this.contentModel = contentModel;
	}
	
	@Override
	public void wrap(JsonObject object, Map<String, Object> context, String path) {
		try {
			String type = object.get("type").getAsString();
			// Case-insensitive, so "bundle" and "Bundle" both give BUNDLE. An unknown name throws,
			// lands in the outer catch, and nothing is added.
			AlreviaApplication.ITEM_TYPE itemType = AlreviaApplication.ITEM_TYPE.valueOf(type.toUpperCase());
			switch (itemType) {
				case BUNDLE:
					contentModelItem = ContentModel.GSON.fromJson(object, BundleItem.class);
					break;
				case CONFIG:
					contentModelItem = ContentModel.GSON.fromJson(object, ConfigItem.class);
					break;
				case OBJECT:
					contentModelItem = ContentModel.GSON.fromJson(object, ObjectItem.class);
					break;
				case RESOURCE:
					contentModelItem = ContentModel.GSON.fromJson(object, ResourceItem.class);
					break;					
				default:
					return;
			}
			// Overwrites whatever Gson mapped into type and scope with the case-insensitive parse.
			contentModelItem.setItemType(itemType);
			try {
				// An unknown or non-string scope becomes UNKNOWN instead of discarding the item.
				contentModelItem.setItemScope(AlreviaApplication.ITEM_SCOPE.valueOf(object.get("scope").getAsString().toUpperCase()));
			} catch (Exception e) {
				contentModelItem.setItemScope(AlreviaApplication.ITEM_SCOPE.UNKNOWN);
			}
			// The required flag read from the JSON decides the target list.
			if (contentModelItem.isRequired()) {
				contentModel.requiredItems.add(contentModelItem);
			}
			else {
				contentModel.includedItems.add(contentModelItem);
			}
		}
		catch (Exception e) {
			LOG.error("Error reading object", e);
		}
	}

}
