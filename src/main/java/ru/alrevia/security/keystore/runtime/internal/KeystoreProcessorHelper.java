/*
 * Wraps the keystore metadata section of one resource: the constructor loads the metadata and the
 * section's JSON, the setters edit that JSON, and update() saves the metadata. Once a resource
 * service is set, it also deletes and rebuilds a data folder named after the resource URL plus
 * ".data". In that folder each alias gets a properties file and a sequence resource joining the
 * keystore's properties with it. Callers set the service before clearData or createKeysResources,
 * otherwise these return or log an error without writing.
 */
package ru.alrevia.security.keystore.runtime.internal;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.esb.resources.AlreviaResource;
import ru.alrevia.esb.resources.AlreviaResourceMetadata;
import ru.alrevia.esb.resources.AlreviaResourceService;
import ru.alrevia.platform.base.support.JSONUtils;
import ru.alrevia.security.keystore.runtime.AlreviaKeystore;

public class KeystoreProcessorHelper {
	
	private static final Logger LOG = LoggerFactory.getLogger(KeystoreProcessorHelper.class);
	
	AlreviaResource alreviaResource;
	/**
	 * Resource URL plus ".data", e.g. ".../server.jks" gives ".../server.jks.data".
	 */
	String dataFolderLocation;
	AlreviaResourceMetadata meta;
	AlreviaResourceMetadata.MetadataSection section;
	/**
	 * Setters edit this object by removing a property and adding it again; nothing is persisted
	 * until update() calls meta.update().
	 */
	JsonObject sectionContent;
	AlreviaResourceService resourceService;
	/**
	 * Null until setKeys; createKeysResources and getAliasesArray treat null as no keys.
	 */
	List<KeyData> keys;

	public static class KeyData {
		public String alias;
	}

	public KeystoreProcessorHelper(AlreviaResource alreviaResource) {
		this.alreviaResource = alreviaResource;
		
		dataFolderLocation = this.alreviaResource.getURL().concat(".data");
		meta = this.alreviaResource.getMetadata(true);
		section = meta.getSection(AlreviaKeystore.KEYSTORE_META_SECTION_NAME);
		sectionContent = section.getContent();
	}
	
	public void reset() {
		setProcessed(false);
	}
	
	/**
	 * Without a resource service this is a no-op, so the folder is only deleted after
	 * setResourceService.
	 */
	public void clearData() {
		if (resourceService == null) {
			return;
		}
		resourceService
			.getResource(dataFolderLocation)
			.delete();
	}
	
	
	public void createKeysResources() {
		if (keys == null) {
			return;
		}
		
		for (KeyData keyData : keys) {
			createKeyResources(keyData);
		}
	}
	
	protected void createKeyResources(KeyData keyData) {
		// create alias properties resource in data folder
		StringBuffer propertiesData = new StringBuffer("rs.security.keystore.alias=");
		propertiesData.append(keyData.alias).append("\n");
		
		if (resourceService == null) {
			LOG.error(String.format("Can't create resources for alias [%s]: resourceService not set", keyData.alias));
			return;
		}
		// The alias becomes a path segment and one properties line, so slashes, backslashes and
		// line breaks are refused and that alias is skipped.
		if (keyData.alias.indexOf('/') >= 0 || keyData.alias.indexOf('\\') >= 0
				|| keyData.alias.indexOf('\n') >= 0 || keyData.alias.indexOf('\r') >= 0) {
			LOG.error(String.format("Can't create resources for alias [%s]: unsupported characters in alias", keyData.alias));
			return;
		}

		String keyResourcePropertiesLocation = dataFolderLocation.concat("/").concat(keyData.alias).concat(".data"); 
		AlreviaResource keyPropertiesData = resourceService.getResource(keyResourcePropertiesLocation);
		// getBytes() encodes with the platform default charset.
		try (InputStream is = new ByteArrayInputStream(propertiesData.toString().getBytes())) {
			keyPropertiesData.save(is);
		} catch (Exception e) {
			LOG.error(String.format("Error saving resource: [%s]", keyResourcePropertiesLocation), e);
			// Returning here skips the sequence resource for this alias; other aliases are still
			// processed by the loop.
			return;
		}

		
		// create properties resource joining the keystore properties and the alias data
		String keyPropertiesLocation = dataFolderLocation.concat("/$").concat(keyData.alias).concat(".properties"); 
		AlreviaResource keyProperties = resourceService.getResource(keyPropertiesLocation);
		
		JsonObject jo = new JsonObject();
		JSONUtils.JsonBuilder.create(jo)
			.object("@SEQUENCE", true)
				.string("delimiter", "__LF__")
				.array("items")
					.object()
						.string("url", alreviaResource.getURL().substring(0, alreviaResource.getURL().lastIndexOf('.'))
								.concat(".properties"))
						.bool("required", true)
						.up()
					.object()
						.string("url", keyResourcePropertiesLocation)
						.bool("required", true)
						.up();
		
		try (InputStream is = new ByteArrayInputStream(jo.toString().getBytes())) {
			keyProperties.save(is);
		} catch (Exception e) {
			LOG.error(String.format("Error saving resource: [%s]", keyPropertiesLocation), e);
			return;
		}
		
		AlreviaResourceMetadata propertiesMeta = keyProperties.getMetadata(true);
		com.google.gson.JsonElement propertiesResourceSection = propertiesMeta.getSection("resource").getContent();
		// The same "@SEQUENCE" object is also written into the "resource" metadata section of the
		// new properties resource.
		JSONUtils.replaceValue(propertiesResourceSection, "@SEQUENCE", jo.get("@SEQUENCE"));
		propertiesMeta.update();

		// Saves the keystore metadata again after each alias.
		update();
	}
	
	// getters and setters
	public AlreviaResourceService getResourceService() {
		return resourceService;
	}
	public void setResourceService(AlreviaResourceService resourceService) {
		this.resourceService = resourceService;
	}
	public void setKeystoreType(String keystoreType) {
		if (sectionContent.has("type")) {
			sectionContent.remove("type");
		}
		sectionContent.addProperty("type", keystoreType);
	}
	/**
	 * Also rewrites the aliases array in the section; a null list gives an empty array.
	 */
	public void setKeys(List<KeyData> keys) {
		this.keys = keys;
		sectionContent.remove(AlreviaKeystore.KEYSTORE_META_PROP_ALIASES);
		sectionContent.add(AlreviaKeystore.KEYSTORE_META_PROP_ALIASES, getAliasesArray());
	}
	protected JsonArray getAliasesArray() {
		JsonArray result = new JsonArray();
		if (keys == null) {
			return result;
		}
		for (KeyData data : keys) {
			result.add(data.alias);
		}
		return result;
	}
	
	public void setValid() {
		setValid(true);
	}
	
	public void setValid(boolean isValid) {
		sectionContent.remove(AlreviaKeystore.KEYSTORE_META_PROP_VALID);
		sectionContent.addProperty(AlreviaKeystore.KEYSTORE_META_PROP_VALID, isValid);
	}
	
	public void setProcessed() {
		setProcessed(true);
	}
	
	public void setProcessed(boolean isProcessed) {
		sectionContent.remove(AlreviaKeystore.KEYSTORE_META_PROP_PROCESSED);
		sectionContent.addProperty(AlreviaKeystore.KEYSTORE_META_PROP_PROCESSED, isProcessed);
	}
	
	public void update() {
		meta.update();
	}
}
