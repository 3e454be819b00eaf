/*
 * Stores secrets as encrypted resources named protocol:path/alias in the resource service, one
 * resource per alias. init must run after the setters: it loads or generates the vault password
 * kept in the ".pwd" resource and builds the Jasypt encryptor that getData and setData use. Writes
 * and removals then ask Configuration Admin, through VaultConfigReloader, to reload the
 * configuration tied to objectId.
 */
package ru.alrevia.security.vault.runtime.resourcevault;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.jasypt.encryption.StringEncryptor;
import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.esb.resources.AlreviaResource;
import ru.alrevia.esb.resources.AlreviaResourceProvider;
import ru.alrevia.esb.resources.AlreviaResourceService;
import ru.alrevia.platform.base.support.CommonUtils;
import ru.alrevia.security.vault.runtime.AlreviaVault;
import ru.alrevia.security.vault.runtime.resourcevault.internal.ServiceHelper;
import ru.alrevia.security.vault.runtime.resourcevault.internal.VaultConfigReloader;

public class ResourceBasedVault implements AlreviaVault {
	private static final Logger LOG = LoggerFactory.getLogger(ResourceBasedVault.class);

	protected String objectId;

	protected String resourceProtocol;
	protected AlreviaResourceProvider resourceProvider;

	protected AlreviaResourceService resourceService;
	protected String path;
	/**
	 * init replaces this with the stored or generated password before anything is encrypted.
	 */
	protected String password = "alrevia";
	protected StringEncryptor stringEncryptor;

	
	/**
	 * Returns the stored password, or generates one and tries to save it. A failed save is only
	 * logged and the unsaved password is still returned; setData later detects this through the
	 * missing .pwd resource.
	 */
	protected String getOrCreatePassword() {
		AlreviaResource resource = getResource(".pwd");
		if (!resource.exists()) {
			String pwd = generatePassword();
			try (InputStream is = new ByteArrayInputStream(pwd.getBytes())) {
				resource.save(is);
			} catch (Exception e) {
				LOG.error("Error storing password", e);
			}
			return pwd;
		} else {
			return resource.getAsString();
		}
	}
	
	protected String generatePassword() {
		char[] possibleCharacters = (new String(
				"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789~`!@#$%^&*()-_=+[{]}\\|;:'\",<.>/?"))
						.toCharArray();
		// Draws 24 characters with SecureRandom from the whole array (index 0 up to its length),
		// so letters, digits and punctuation are all possible.
		return RandomStringUtils.random(24, 0, possibleCharacters.length, false, false, possibleCharacters, new SecureRandom());
	}
	
	public void init() {
		this.password = getOrCreatePassword();
		StandardPBEStringEncryptor enc = new StandardPBEStringEncryptor();
		enc.setAlgorithm("PBEWITHMD5ANDDES");
		enc.setPassword(password);
		// The thread's context class loader is switched to this class's loader before initialize
		// and is not restored afterwards.
		Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
		enc.initialize();
		this.stringEncryptor = enc;
	}

	/**
	 * encode and decode both depend on init, which is the only place stringEncryptor is assigned.
	 */
	protected String encode(String value) {
		return stringEncryptor.encrypt(value);
	}
	
	protected String decode(String value) {
		return stringEncryptor.decrypt(value);
	}
	
	/**
	 * With protocol "file", path ".vault" and alias "db", this gives "file:.vault/db".
	 */
	protected String getPathForAlias(String alias) {
		return String.format("%s:%s/%s", resourceProtocol, path, alias);
	}
	
	protected AlreviaResource getResource(String alias) {
		return resourceService.getResource(getPathForAlias(alias));
	}
	
	@Override
	public String getData(String alias) {
		AlreviaResource resource = getResource(alias);
		// A missing resource yields null instead of an error. Stored text is decrypted before it
		// is returned.
		if (resource != null && resource.exists()) {
			return decode(resource.getAsString());
		}
		return null;
	}

	@Override
	public void setData(String alias, String value) {
		// A password that was not stored is lost on restart, and every secret encrypted with it.
		if (!getResource(".pwd").exists()) {
			throw new IllegalStateException(String.format("Error saving secure data [%s]: vault password is not stored", alias));
		}
		AlreviaResource resource = getResource(alias);
		try (InputStream is = new ByteArrayInputStream(encode(value).getBytes())) {
			resource.save(is);
		} catch (Exception e) {
			throw new IllegalStateException(String.format("Error saving secure data [%s]", alias), e);
		}
		// Notification runs only after a successful save, because a failed save throws before
		// reaching it.
		notifyVaultChanged();
	}

	@Override
	public void removeData(String alias) {
		AlreviaResource resource = getResource(alias);
		if (resource != null && resource.exists()) {
			resource.delete();
		}
		// This runs even when no resource existed for the alias.
		notifyVaultChanged();
	}

	protected void notifyVaultChanged() {
		ServiceHelper helper = ServiceHelper.INSTANCE;
		// Notification is skipped silently when the OSGi helper, its Configuration Admin or a
		// valid objectId is missing.
		if (helper == null || helper.configurationAdmin == null) {
			return;
		}
		if (!CommonUtils.isValid(objectId)) {
			return;
		}
		VaultConfigReloader reloader = new VaultConfigReloader(helper.configurationAdmin);
		reloader.notifyVaultChanged(objectId);
	}

	@Override
	public List<String> getAliases() {
		// Without the active helper component, no aliases are listed even if resources exist.
		if (ServiceHelper.INSTANCE == null) {
			return Collections.emptyList();
		}
		return resourceService
				.getResources(String.format("%s:%s", resourceProtocol, path))
				.stream()
				.filter(res -> !res.getName().equals(".pwd"))
				.map(res -> res.getName())
				.collect(Collectors.toList());
	}

	public String getObjectId() {
		return objectId;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public String getResourceProtocol() {
		return resourceProtocol;
	}

	public void setResourceProtocol(String resourceProtocol) {
		this.resourceProtocol = resourceProtocol;
	}

	public AlreviaResourceService getResourceService() {
		return resourceService;
	}

	public void setResourceService(AlreviaResourceService resourceService) {
		this.resourceService = resourceService;
	}
	
	public void setResourceProvider(AlreviaResourceProvider resourceProvider) {
		this.resourceProvider = resourceProvider;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		// An invalid path falls back to ".vault". Leading and trailing slashes are stripped, so
		// "/data/vault/" becomes "data/vault".
		if (!CommonUtils.isValid(path)) {
			path = ".vault";
		}
		this.path = StringUtils.strip(path, "/");
	}
}
