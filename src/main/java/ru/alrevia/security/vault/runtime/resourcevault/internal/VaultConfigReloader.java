/*
 * Signals that a vault's secrets changed by writing the current time into the vault's
 * Configuration Admin entry, so the update is delivered to whatever consumes that configuration.
 * The PID comes from ObjectConfig, given the vault object id and "alrevia.security.vault".
 */
package ru.alrevia.security.vault.runtime.resourcevault.internal;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.platform.config.runtime.ObjectConfig;

public class VaultConfigReloader {

	private static final Logger LOG = LoggerFactory.getLogger(VaultConfigReloader.class);

	public final static String RELOAD_FIELD_NAME = "vaultReloadTimestamp";

	private final ConfigurationAdmin configurationAdmin;

	public VaultConfigReloader(ConfigurationAdmin configurationAdmin) {
		this.configurationAdmin = configurationAdmin;
	}

	public void notifyVaultChanged(String vaultObjectId) {
		if (configurationAdmin == null) {
			LOG.warn("ConfigurationAdmin is not available, skipping reload notification for vault [{}]", vaultObjectId);
			return;
		}
		String pid = ObjectConfig.getConfigurationPid(vaultObjectId, "alrevia.security.vault");
		try {
			// The "?" location is a multi-location, so the configuration is not bound to one
			// bundle. A configuration that does not exist yet is created here and has null
			// properties, which the next check handles.
			Configuration configuration = configurationAdmin.getConfiguration(pid, "?");
			Dictionary<String, Object> properties = configuration.getProperties();
			if (properties == null) {
				properties = new Hashtable<String, Object>();
			}
			// A new timestamp gives each call a changed property even when nothing else differs.
			// Two calls within the same millisecond would write the same value.
			properties.put(RELOAD_FIELD_NAME, String.valueOf(System.currentTimeMillis()));
			configuration.update(properties);
			LOG.debug("Vault [{}] reload flag updated in PID [{}]", vaultObjectId, pid);
		} catch (IOException e) {
			LOG.error("Error updating vault config PID [{}]", pid, e);
		}
	}

}
