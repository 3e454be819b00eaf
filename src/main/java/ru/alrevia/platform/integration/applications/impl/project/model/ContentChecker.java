/*
 * Plugs into the JSONUtils traversal: each JSON object carrying id, scope and type gets a new
 * ContentModelItemWrapper bound to the model being built, and other objects get null.
 */
package ru.alrevia.platform.integration.applications.impl.project.model;

import com.google.gson.JsonObject;

import ru.alrevia.platform.base.support.JSONUtils;

public class ContentChecker extends JSONUtils.ObjectChecker {

	public ContentModel contentModel;
	
	public ContentChecker(ContentModel contentModel) {
		this.contentModel = contentModel;
	}

	@Override
	public JSONUtils.ObjectWrapper checkObject(JsonObject object) {
		if (ContentModelItemWrapper.isModelItem(object)) {
			return new ContentModelItemWrapper(contentModel);
		}
		return null;
	}
	
	

}
