/*
 * Common item state that Gson reads from and writes to a content model's JSON. The subclasses only
 * decide which concrete class is built for a given type.
 */
package ru.alrevia.platform.integration.applications.impl.project.model.item;

import ru.alrevia.platform.integration.applications.AlreviaApplication;
import ru.alrevia.platform.integration.applications.impl.project.model.ContentModel;

@SuppressWarnings("unused")
public class ContentModelItem {

	/**
	 * transient, so serializing an item never recurses back into the whole model;
	 * ContentModel.convert sets it.
	 */
	transient ContentModel contentModel;
	String id;
	/**
	 * Flags missing from the JSON keep these false defaults.
	 */
	boolean required = false;
	boolean ignored = false;
	boolean ghost = false;
	
	/**
	 * The field names scope and type, not the accessor names, become the JSON keys that
	 * isModelItem looks for.
	 */
	AlreviaApplication.ITEM_SCOPE scope;
	AlreviaApplication.ITEM_TYPE type;
	String colocationGroupId;
	
	public ContentModel getContentModel() {
		return contentModel;
	}

	public void setContentModel(ContentModel contentModel) {
		this.contentModel = contentModel;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public boolean isIgnored() {
		return ignored;
	}

	public void setIgnored(boolean ignored) {
		this.ignored = ignored;
	}

	public boolean isGhost() {
		return ghost;
	}

	public void setGhost(boolean ghost) {
		this.ghost = ghost;
	}

	public AlreviaApplication.ITEM_SCOPE getItemScope() {
		return scope;
	}

	public void setItemScope(AlreviaApplication.ITEM_SCOPE itemScope) {
		scope = itemScope;
	}

	public AlreviaApplication.ITEM_TYPE getItemType() {
		return type;
	}

	public void setItemType(AlreviaApplication.ITEM_TYPE itemType) {
		type = itemType;
	}

	public String getColocationGroupId() {
		return colocationGroupId;
	}

	public void setColocationGroupId(String colocationGroupId) {
		this.colocationGroupId = colocationGroupId;
	}
	
	
}
