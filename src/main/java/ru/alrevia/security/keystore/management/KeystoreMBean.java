/*
 * Management contract for one keystore runtime object. It exposes two attributes read from the
 * runtime object with fallback defaults, and operations to list aliases and to add or remove keys
 * by alias.
 */
package ru.alrevia.security.keystore.management;

import java.util.List;

import ru.alrevia.esb.platform.base.management.core.api.Attribute;
import ru.alrevia.esb.platform.base.management.core.api.MBeanAnnotated;
import ru.alrevia.esb.platform.base.management.core.api.MBeanExportPolicy;
import ru.alrevia.esb.platform.base.management.core.api.Operation;
import ru.alrevia.esb.platform.base.management.core.api.Parameter;
import ru.alrevia.platform.core.management.object.AlreviaRuntimeObjectMBean;

@MBeanAnnotated(policy = MBeanExportPolicy.ANNOTATED_ONLY)
public interface KeystoreMBean extends AlreviaRuntimeObjectMBean {

    /**
     * Joined with the keystore's object id to build each keystore bean's JMX qualifier and
     * sub-qualifier in KeystoreMBeanImpl.
     */
    String SUBQUALIFIER_KEY = "keystore";

    @Attribute(desc = "Keystore type")
    default String getKeystoreType() {
        // Falls back to "pkcs12" when the attribute is absent, the same default the factory uses
        // when it chooses between the JWK and generic implementations.
        return getRuntimeObject().getAttributeOrDefault("keystoreType", "pkcs12").toString();
    }

    @Attribute(desc = "Keystore URL")
    default String getKeystoreUrl() {
        return getRuntimeObject().getAttributeOrDefault("keystoreUrl", "").toString();
    }

    @Operation(desc = "List aliases for the keystore")
    List<String> listAliases() throws Exception;

    /**
     * Only JWKKeystoreMBeanImpl performs this; the base implementation throws
     * OperationNotSupportedException for every other keystore type.
     */
    @Operation(impact = 1, desc = "Add new key to keystore")
    void addKey(@Parameter(name = "alias", desc = "Alias of new key") String alias,
                @Parameter(name = "keyContent", desc = "Key content as JSON string") String content) throws Exception;

    @Operation(impact = 1, desc = "Remove key by alias")
    void removeKey(@Parameter(name = "alias", desc = "Alias of key to remove") String alias) throws Exception;
}
