/*
 * Implements the SOAP registry schema service: it turns wire types into domain objects through a
 * ResourceMapper and hands each operation to a ResourceService. Write operations record the
 * caller's login as creator or editor, then return the service's result as text. Single reads turn
 * an Optional into a wire type or null. List queries copy each ResourceInfo into a new
 * GetResourceInfoList. Both collaborators are injected through setters and must be set before any
 * call, and each method wraps any exception in a RuntimeException that keeps the original message
 * and cause.
 */
package ru.alrevia.esb.platform.runtime.core.infrastructure.schema.soap;

import java.util.Optional;

import ru.alrevia.esb.platform.runtime.core.infrastructure.schema.api.ResourceService;
import ru.alrevia.esb.platform.runtime.core.infrastructure.schema.api.entity.Resource;
import ru.alrevia.esb.platform.runtime.core.infrastructure.schema.api.entity.ResourceInfo;
import ru.alrevia.esb.platform.runtime.core.infrastructure.schema.soap.cxf.EditedResourceInfoFullType;
import ru.alrevia.esb.platform.runtime.core.infrastructure.schema.soap.cxf.FullResourceType;
import ru.alrevia.esb.platform.runtime.core.infrastructure.schema.soap.cxf.GetResourceInfoList;
import ru.alrevia.esb.platform.runtime.core.infrastructure.schema.soap.cxf.GetResourceInfoListByFullNameRequest;
import ru.alrevia.esb.platform.runtime.core.infrastructure.schema.soap.cxf.GetResourceInfoListByFullPathRequest;
import ru.alrevia.esb.platform.runtime.core.infrastructure.schema.soap.cxf.GetResourceInfoListByNameRequest;
import ru.alrevia.esb.platform.runtime.core.infrastructure.schema.soap.cxf.GetResourceInfoListByNamespaceRequest;
import ru.alrevia.esb.platform.runtime.core.infrastructure.schema.soap.cxf.GetResourceInfoListByPathRequest;
import ru.alrevia.esb.platform.runtime.core.infrastructure.schema.soap.cxf.GetResourceInfoListRequest;
import ru.alrevia.esb.platform.runtime.core.infrastructure.schema.soap.cxf.LoadResourceType;
import ru.alrevia.esb.platform.runtime.core.infrastructure.schema.soap.cxf.RegistrySchemaService;
import ru.alrevia.esb.platform.runtime.core.infrastructure.schema.soap.cxf.ResourceInfoFullType;
import ru.alrevia.esb.platform.runtime.core.infrastructure.schema.soap.cxf.ResourceInfoType;
import ru.alrevia.esb.platform.runtime.core.infrastructure.schema.soap.cxf.ResourceType;
import ru.alrevia.esb.platform.runtime.core.infrastructure.schema.soap.mapper.ResourceMapper;

public class RegistrySchemaServiceImpl implements RegistrySchemaService {
	
	/**
	 * Stays null until setResourceService is called; a call before that fails with a
	 * NullPointerException, which the method's catch block wraps.
	 */
	private ResourceService resourceService;
	/**
	 * Injected through setResourceMapper; every operation uses it to convert in one or both
	 * directions.
	 */
	private ResourceMapper resourceMapper;
	
	@Override
	public String loadResource(LoadResourceType request, String login) {
		try {
			Resource resource = resourceMapper.toResource(request);
			// The login comes from the caller rather than the request, so the mapper's output is
			// completed here before it is persisted.
			resource.setCreatedBy(login);
			// Whatever the service returns is turned into the response text with String.valueOf.
			return String.valueOf(resourceService.loadResource(resource));
		} catch (Exception e) {
			// Every operation uses this same wrapping, so callers see a single unchecked exception
			// type with the root cause attached.
			throw new RuntimeException(e.getMessage(), e);
		}
	}
	@Override
	public String reloadResource(ResourceType request, String login) {
		try {
			Resource resource = resourceMapper.toEditedResource(request);
			// Edits stamp editedBy instead of createdBy; the mapper used here also differs from
			// the one loadResource uses.
			resource.setEditedBy(login);
			return String.valueOf(resourceService.reloadResource(resource));
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	@Override
	public String removeResource(long request) {
		try {
			resourceService.removeResource(request);
			// Echoes the requested id back as text once removal finishes without throwing.
			return String.valueOf(request);
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}
	@Override
	public FullResourceType getResource(long id) {
		try {
			Optional<Resource> resource = resourceService.getResource(id);
			// The mapper runs only when a resource was found; an empty Optional becomes a null
			// response.
			return resource.map(value -> resourceMapper.toFullResourceType(value)).orElse(null);
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}
	
	@Override
	public String loadResourceInfo(ResourceInfoType request, String login) {
		try {
			// The path is normalised on the incoming request before mapping, so the mapped
			// ResourceInfo carries the trailing slash, for example "a/b" becomes "a/b/".
			request.setPath(preparePath(request.getPath()));
			ResourceInfo resourceInfo = resourceMapper.toResourceInfo(request);
			resourceInfo.setCreatedBy(login);
			return String.valueOf(resourceService.loadResourceInfo(resourceInfo));
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}
	
	@Override
	public String editResourceInfo(EditedResourceInfoFullType request, String login) {
		try {
			// Gets the same trailing-slash normalisation as loadResourceInfo, so an edited path
			// has the same form as a loaded one.
			request.setPath(preparePath(request.getPath()));
			ResourceInfo resourceInfo = resourceMapper.editedResourceInfoFullTypeResourceInfo(request);
			resourceInfo.setEditedBy(login);
			return String.valueOf(resourceService.editResourceInfo(resourceInfo));
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	@Override
	public String removeResourceInfo(String request) {
		try {
			// Long.valueOf throws NumberFormatException for null or non-numeric text such as "7a",
			// and the catch block below wraps it.
			resourceService.removeResourceInfo(Long.valueOf(request));
			// Returns the id text exactly as received, not the parsed number.
			return request;
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}
	
	@Override
	public ResourceInfoFullType getResourceInfo(String id) {
		try {
			// The string id is parsed the same way as in removeResourceInfo before the lookup.
			Optional<ResourceInfo> resource = resourceService.getResourceInfo(Long.valueOf(id));
			return resource.map(value -> resourceMapper.toResourceInfoFullType(value)).orElse(null);
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}
	
	@Override
	public GetResourceInfoList getResourceInfoList(GetResourceInfoListRequest request) {
		try {
			// If the service yields no items, the returned list has no entries.
			GetResourceInfoList list = new GetResourceInfoList();
			// Entries keep the order in which the service's collection iterates.
			for (ResourceInfo resourceInfo : resourceService.getListResourceInfo()) {
				list.getResourceInfoFullType().add(resourceMapper.toResourceInfoFullType(resourceInfo));
			}
			return list;
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}
	
	@Override
	public GetResourceInfoList getResourceInfoListByName(GetResourceInfoListByNameRequest request) {
		try {
			GetResourceInfoList list = new GetResourceInfoList();
			for (ResourceInfo resourceInfo : resourceService.getListResourceInfoByName(request.getName())) {
				list.getResourceInfoFullType().add(resourceMapper.toResourceInfoFullType(resourceInfo));
			}
			return list;
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}
	
	@Override
	public GetResourceInfoList getResourceInfoListByFullName(GetResourceInfoListByFullNameRequest request) {
		try {
			GetResourceInfoList list = new GetResourceInfoList();
			for (ResourceInfo resourceInfo : resourceService.getResourceInfoByFullName(request.getFullName())) {
				list.getResourceInfoFullType().add(resourceMapper.toResourceInfoFullType(resourceInfo));
			}
			return list;
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}
	
	@Override
	public GetResourceInfoList getResourceInfoListByPath(GetResourceInfoListByPathRequest request) {
		try {
			GetResourceInfoList list = new GetResourceInfoList();
			// The path is passed as given, with no trailing-slash normalisation.
			for (ResourceInfo resourceInfo : resourceService.getResourceInfoByPath(request.getPath())) {
				list.getResourceInfoFullType().add(resourceMapper.toResourceInfoFullType(resourceInfo));
			}
			return list;
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}
	
	@Override
	public GetResourceInfoList getResourceInfoListByFullPath(GetResourceInfoListByFullPathRequest request) {
		try {
			GetResourceInfoList list = new GetResourceInfoList();
			// The path is normalised with preparePath first, so "x/y" is looked up as "x/y/",
			// which matches the form the info writes store.
			for (ResourceInfo resourceInfo : resourceService.getResourceInfoByFullPath(preparePath(request.getPath()))) {
				list.getResourceInfoFullType().add(resourceMapper.toResourceInfoFullType(resourceInfo));
			}
			return list;
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}
	
	@Override
	public GetResourceInfoList getResourceInfoListByNamespace(GetResourceInfoListByNamespaceRequest request) {
		try {
			GetResourceInfoList list = new GetResourceInfoList();
			for (ResourceInfo resourceInfo : resourceService.getListResourceInfoByNamespace(request.getNamespace())) {
				list.getResourceInfoFullType().add(resourceMapper.toResourceInfoFullType(resourceInfo));
			}
			return list;
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}
	
	/**
	 * если не заканчивается слэшем, то добавляет его
	 * @param path путь к ресурсу
	 * @return path
	 */
	public String preparePath(String path) {
		// Null and empty paths are returned unchanged, "a" becomes "a/", and "a/" stays "a/", so
		// calling this twice gives the same result.
		if (path != null && !path.isEmpty() && path.charAt(path.length()-1) != '/') {
			return path + '/';
		}
		return path;
	}
	
	/**
	 * @param resourceService the resourceService to set
	 */
	public void setResourceService(ResourceService resourceService) {
		// Setter used for injection; it has to run before any service method is called.
		this.resourceService = resourceService;
	}
	
	/**
	 * @param resourceMapper the resourceMapper to set
	 */
	public void setResourceMapper(ResourceMapper resourceMapper) {
		// Setter used for injection of the mapper that every operation depends on.
		this.resourceMapper = resourceMapper;
	}

	

}
