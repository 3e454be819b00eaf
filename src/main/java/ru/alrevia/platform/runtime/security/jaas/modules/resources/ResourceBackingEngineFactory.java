/*
 * Builds a backing engine for ResourceLoginModule realms by loading the user properties resource
 * named in the "users" realm option. getModuleClass returns the key that
 * JaasHelper.getBackingEngine compares with an entry's login-module option, so this factory serves
 * only entries that name that class.
 */
package ru.alrevia.platform.runtime.security.jaas.modules.resources;

import java.util.Map;

import org.apache.karaf.jaas.modules.BackingEngine;
import org.apache.karaf.jaas.modules.BackingEngineFactory;
import org.apache.karaf.jaas.modules.JAASUtils;
import org.apache.karaf.jaas.modules.encryption.EncryptionSupport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.platform.runtime.security.jaas.utils.PropertiesWithCallback;
import ru.alrevia.platform.runtime.security.jaas.utils.ResourceCallback;

public class ResourceBackingEngineFactory implements BackingEngineFactory {

    private static final transient Logger log = LoggerFactory.getLogger(ResourceBackingEngineFactory.class);

    private static final String USER_FILE = "users";

    public BackingEngine build(Map<String, ?> options) {
        ResourceBackingEngine engine = null;
        String usersResource = JAASUtils.getString(options, USER_FILE);
		ResourceCallback resourceCallback = new ResourceCallback(usersResource, "# Auto created users resource");
        PropertiesWithCallback users = new PropertiesWithCallback(resourceCallback);
        try {
            users.load();
            EncryptionSupport encryptionSupport = new EncryptionSupport((Map) options);
            engine = new ResourceBackingEngine(users, encryptionSupport);
        } catch (Exception ioe) {
            log.warn("Cannot open users file: {}", usersResource);
        }
        return engine;
    }

    public String getModuleClass() {
        return ResourceLoginModule.class.getName();
    }

}
