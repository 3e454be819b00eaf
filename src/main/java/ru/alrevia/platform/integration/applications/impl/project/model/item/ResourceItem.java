/*
 * Resource items carry only the common ContentModelItem fields.
 */
package ru.alrevia.platform.integration.applications.impl.project.model.item;

@SuppressWarnings("unused")
public class ResourceItem extends ContentModelItem{
	
}
