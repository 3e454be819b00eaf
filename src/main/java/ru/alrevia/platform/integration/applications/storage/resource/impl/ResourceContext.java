package ru.alrevia.platform.integration.applications.storage.resource.impl;

import ru.alrevia.esb.resources.AlreviaResource;
import ru.alrevia.esb.resources.AlreviaResourceService;

/**
 * A folder of the resource store ("provider:path") that components keep their resources in;
 * subcontexts are its sub-folders.
 */
public class ResourceContext {

	protected AlreviaResourceService alreviaResourceService;
	protected String rootResourceFolderUrl;
	protected AlreviaResource rootResourceFolder;

	public void setAlreviaResourceService(AlreviaResourceService alreviaResourceService) {
		this.alreviaResourceService = alreviaResourceService;
	}

	public void setRootResourceFolderUrl(String rootResourceFolderUrl) {
		this.rootResourceFolderUrl = rootResourceFolderUrl;
	}

	public String getRootResourceFolderUrl() {
		return rootResourceFolderUrl;
	}

	/**
	 * Looks the folder up once; later calls keep it.
	 */
	public void init() {
		if (rootResourceFolder == null) {
			rootResourceFolder = alreviaResourceService.getResource(rootResourceFolderUrl);
		}
	}

	public AlreviaResource getRootResourceFolder() {
		return rootResourceFolder;
	}

	/**
	 * For example, "local:apps" and "projects" give "local:apps/projects".
	 */
	public ResourceContext subcontext(String name) {
		ResourceContext result = new ResourceContext();
		result.setAlreviaResourceService(alreviaResourceService);
		result.setRootResourceFolderUrl(rootResourceFolderUrl.concat("/").concat(name));
		return result;
	}

	public AlreviaResource getResource(String relPath) {
		return alreviaResourceService.getResource(rootResourceFolderUrl.concat("/").concat(relPath));
	}
}
