package ru.alrevia.platform.integration.applications.impl.project;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.alrevia.platform.integration.applications.AlreviaApplication;
import ru.alrevia.platform.integration.applications.ApplicationProjectItem;

/**
 * An item of a project version's content. Included items are those added by the user; required
 * items were pulled in by the items in requiredBy.
 */
public class ApplicationProjectItemImpl implements ApplicationProjectItem {

	/**
	 * Items that are deployed together (colocated objects of one bundle) share a group.
	 */
	public static class ColocationGroup {

		protected final String id;

		public ColocationGroup(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}
	}

	protected String id;
	protected AlreviaApplication.ITEM_TYPE type;
	protected AlreviaApplication.ITEM_SCOPE scope = AlreviaApplication.ITEM_SCOPE.UNKNOWN;
	protected boolean required;
	protected boolean ignored;
	protected boolean deleted;
	protected boolean ghost;
	protected ColocationGroup colocationGroup;
	protected final List<ApplicationProjectItem> requiredBy = new ArrayList<>();

	public ApplicationProjectItemImpl(String id, AlreviaApplication.ITEM_TYPE type) {
		this.id = id;
		this.type = type;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public AlreviaApplication.ITEM_TYPE getType() {
		return type;
	}

	@Override
	public AlreviaApplication.ITEM_SCOPE getScope() {
		return scope;
	}

	public void setScope(AlreviaApplication.ITEM_SCOPE scope) {
		this.scope = scope;
	}

	@Override
	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	@Override
	public boolean isIgnored() {
		return ignored;
	}

	public void setIgnored(boolean ignored) {
		this.ignored = ignored;
	}

	@Override
	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	@Override
	public boolean isGhost() {
		return ghost;
	}

	public void setGhost(boolean ghost) {
		this.ghost = ghost;
	}

	public ColocationGroup getColocationGroup() {
		return colocationGroup;
	}

	public void setColocationGroup(ColocationGroup colocationGroup) {
		this.colocationGroup = colocationGroup;
	}

	@Override
	public Collection<ApplicationProjectItem> getRequiredBy() {
		return requiredBy;
	}

	/**
	 * Scope names are matched without case; an unknown or missing one gives UNKNOWN.
	 */
	public static AlreviaApplication.ITEM_SCOPE toScope(String name) {
		try {
			return AlreviaApplication.ITEM_SCOPE.valueOf(name.toUpperCase());
		} catch (Exception e) {
			return AlreviaApplication.ITEM_SCOPE.UNKNOWN;
		}
	}
}
