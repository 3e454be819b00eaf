/*
 * Keeps one component's state as a JSON-serialized data object in a single root resource inside
 * its ResourceContext. When that resource is missing, init creates it from createDataObject; when
 * it exists, init reads it into dataObject. Later changes are written back through
 * updateRootResource, so save has nothing left to do. Subclasses supply the data class, the
 * resource name and the default object.
 */
package ru.alrevia.platform.integration.applications.storage.resource.impl;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.esb.resources.AlreviaResource;
import ru.alrevia.esb.resources.AlreviaResourceMetadata;
import ru.alrevia.platform.base.support.JSONUtils;

/**
 * Абстрактный основной компонент, состоящий из одного ресурса - "rootResource".
 * 
 * @param <T> тип объекта данных, хранимого в корневом ресурсе
 */
public abstract class AbstractResourceComponent<T> {

	private static final Logger log = LoggerFactory.getLogger(AbstractResourceComponent.class);
	
	/**
	 * Shared by every component for both reading and writing root resources; pretty printing makes
	 * the stored JSON indented.
	 */
	protected static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	
	protected ResourceContext resourceContext;
	
	protected AlreviaResourceMetadata rootResourceFolderMetadata;
	protected AlreviaResource rootResource;
	
	protected String rootResourceUrl;
	
	/**
	 * Set only after the root resource has been written or read without error. Until then, delete
	 * does nothing.
	 */
	protected boolean isInited = false;
	
	protected T dataObject;
	
	protected abstract Class<T> getDataObjectClass();
	protected abstract String getRootResourceName();
	protected abstract T createDataObject();
	
	/**
	 * The context is initialized here, so it must already be configured when it is passed in.
	 */
	protected AbstractResourceComponent(ResourceContext resourceContext){
		this.resourceContext = resourceContext;
		this.resourceContext.init();
	}
	
	protected T loadDataObject(JsonObject jsonObject) {
		return GSON.fromJson(jsonObject, getDataObjectClass());
	}
	
	protected void initializeRootResource() throws Exception {
		dataObject = createDataObject();
		updateRootResource();
	}
	
	/**
	 * Reads the whole resource and decodes it with the platform default charset, which is the same
	 * one updateRootResource encodes with. If reading fails, dataObject is left unchanged.
	 */
	protected void initializeDataObject() throws Exception {
		try(InputStream is = rootResource.getInputStream()){
			String data = new String(is.readAllBytes());
			dataObject = GSON.fromJson(JSONUtils.getJsonRootObject(data), getDataObjectClass());
		}
	}
	
	/**
	 * The data object is first turned into a JSON tree. If it does not serialize to a JSON object,
	 * getAsJsonObject throws before anything is saved.
	 */
	protected void updateRootResource() throws Exception {
		JsonObject jsonObject = GSON.toJsonTree(dataObject).getAsJsonObject();
		String data = GSON.toJson(jsonObject);
		try(ByteArrayInputStream bis = new ByteArrayInputStream(data.getBytes())){
			rootResource.save(bis);
		} catch (Exception e) {
			throw e;
		}
	}
	
	protected AlreviaResource getResource(String relPath){
		return resourceContext.getResource(relPath);
	}

	/**
	 * If reading or writing fails, the error is logged with the resource URL and init returns
	 * early. In that case isInited stays false and the folder metadata is not loaded.
	 */
	public void init(){
		rootResource = resourceContext.getResource(getRootResourceName());
		if(!rootResource.exists()){
			try {
				initializeRootResource();
			} catch (Exception e) {
				log.error("Error writing data to [" + rootResource.getURL() + "]", e);
				return;
			}
		}else{
			try {
				initializeDataObject();
			} catch (Exception e) {
				log.error("Error reading data from [" + rootResource.getURL() + "]", e);
				return;
			}
		}
		rootResourceFolderMetadata = resourceContext.getRootResourceFolder().getMetadata(true);
		isInited = true;
	}

	public abstract String getComponentKey();

	public ResourceContext getResourceContext() {
		return resourceContext;
	}
	
	public void save(){
		// Нечего сохранять - данные сохраняются и обновляются налету.
	}
	
	/**
	 * Deletes the context's whole root folder, not only rootResource.
	 */
	public void delete(){
		if(!isInited){
			return;
		}
		resourceContext.getRootResourceFolder().delete();
	}
	
	public String getRootResourceFolderUrl(){
		return resourceContext.getRootResourceFolderUrl();
	}

}
