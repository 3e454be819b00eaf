package ru.alrevia.platform.integration.applications.impl.project.item;

import ru.alrevia.platform.integration.applications.AlreviaApplication;
import ru.alrevia.platform.integration.applications.impl.project.ApplicationProjectItemImpl;
import ru.alrevia.platform.integration.applications.item.project.AlreviaResourceItem;

/**
 * A resource of the resource store in a project; its id is the resource URL.
 */
public class ResourceItemImpl extends ApplicationProjectItemImpl implements AlreviaResourceItem {

	public ResourceItemImpl(String url, AlreviaApplication.ITEM_SCOPE scope) {
		super(url, AlreviaApplication.ITEM_TYPE.RESOURCE);
		this.scope = scope;
	}
}
