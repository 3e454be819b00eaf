/*
 * Container management interface for keystore beans, holding the runtime type name and the JMX
 * qualifiers that the keystore classes share.
 */
package ru.alrevia.security.keystore.management;

import ru.alrevia.esb.platform.base.management.core.ManagementCore;
import ru.alrevia.esb.platform.base.management.core.Qualifier;
import ru.alrevia.esb.platform.base.management.core.api.MBeanAnnotated;
import ru.alrevia.esb.platform.base.management.core.api.MBeanExportPolicy;
import ru.alrevia.platform.core.management.object.AlreviaRuntimeObjectContainerMBean;

@MBeanAnnotated(policy = MBeanExportPolicy.ANNOTATED_ONLY)
public interface KeystoresMBean extends AlreviaRuntimeObjectContainerMBean {

    String KEYSTORE_RUNTIME_TYPE = "alrevia.security.keystore";

    Qualifier QUALIFIER = ManagementCore.Q_RUNTIME
            .qualifier("section", "security")
            .attribute("security", "keystores");

    /**
     * Removes the runtime qualifier's value and the one separator character after it, leaving the
     * relative part that each keystore bean extends with ",keystore=<id>".
     */
    String SUBQUALIFIER = QUALIFIER.getValue().substring(ManagementCore.Q_RUNTIME.getValue().length() + 1);


}
