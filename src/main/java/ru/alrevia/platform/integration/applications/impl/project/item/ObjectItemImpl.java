package ru.alrevia.platform.integration.applications.impl.project.item;

import ru.alrevia.platform.integration.applications.AlreviaApplication;
import ru.alrevia.platform.integration.applications.impl.ServiceHelper;
import ru.alrevia.platform.integration.applications.impl.project.ApplicationProjectItemImpl;
import ru.alrevia.platform.integration.applications.item.project.AlreviaBundleItem;
import ru.alrevia.platform.integration.applications.item.project.AlreviaObjectItem;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObject;

/**
 * A runtime object in a project; its id is the object's full id ("id:type"). The object is looked
 * up by id in the runtime object service on each use, as it moves to another bundle when an
 * application that holds it is installed.
 */
public class ObjectItemImpl extends ApplicationProjectItemImpl implements AlreviaObjectItem, AlreviaBundleItem {

	protected long bundleId;
	protected String bundleSymbolicName;

	public ObjectItemImpl(String id) {
		super(id, AlreviaApplication.ITEM_TYPE.OBJECT);
	}

	public ObjectItemImpl(AlreviaRuntimeObject object) {
		this(object.getObjectFullId());
		this.ghost = object.isGhost();
		this.scope = toScope(object.getScope());
		if (object.getBundleInfo() != null) {
			this.bundleId = object.getBundleInfo().getBundleId();
		}
		if (object.getContainer() != null) {
			this.bundleSymbolicName = object.getContainer().getName();
		}
	}

	@Override
	public AlreviaRuntimeObject getObject() {
		return ServiceHelper.getInstance().getAlreviaRuntimeObjectService().getRuntimeObject(id);
	}

	@Override
	public long getBundleId() {
		return bundleId;
	}

	public void setBundleId(long bundleId) {
		this.bundleId = bundleId;
	}

	@Override
	public String getBundleSymbolicName() {
		return bundleSymbolicName;
	}

	public void setBundleSymbolicName(String bundleSymbolicName) {
		this.bundleSymbolicName = bundleSymbolicName;
	}
}
