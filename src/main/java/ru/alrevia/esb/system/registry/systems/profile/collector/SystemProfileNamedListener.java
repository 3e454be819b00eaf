/*
 * Names each SystemProfile by its system name for the inherited named-reference listener.
 */
package ru.alrevia.esb.system.registry.systems.profile.collector;

import com.sun.istack.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.esb.system.registry.systems.profile.SystemCollectorListener;
import ru.alrevia.esb.system.registry.systems.profile.SystemProfile;
import ru.alrevia.platform.base.support.osgi.service.CommonNamedReferenceListener;

public class SystemProfileNamedListener extends CommonNamedReferenceListener<SystemProfile> implements SystemCollectorListener<SystemProfile>{

    protected static final Logger log = LoggerFactory.getLogger(SystemProfileNamedListener.class);

    @Override
    protected String getObjectName(@NotNull SystemProfile obj) {
        return obj.getSystemName();
    }


    /**
     * Reads the inherited registeredReferences directly by system name and returns null for an
     * unknown id.
     */
    private SystemProfile getSystemProfile(String id) {
        return registeredReferences.get(id);
    }

}
