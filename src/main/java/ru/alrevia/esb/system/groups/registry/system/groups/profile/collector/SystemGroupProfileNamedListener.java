/*
 * Names each SystemGroupProfile by its profile name for the inherited named-reference listener.
 * The object must be non-null, because getProfileName is called on it without a check.
 */
package ru.alrevia.esb.system.groups.registry.system.groups.profile.collector;

import ru.alrevia.esb.system.groups.registry.system.groups.profile.SystemGroupCollectorListener;
import ru.alrevia.esb.system.groups.registry.system.groups.profile.SystemGroupProfile;
import ru.alrevia.platform.base.support.osgi.service.CommonNamedReferenceListener;

public class SystemGroupProfileNamedListener extends CommonNamedReferenceListener<SystemGroupProfile> implements SystemGroupCollectorListener<SystemGroupProfile>{

    @Override
    protected String getObjectName(SystemGroupProfile obj) {
        return obj.getProfileName();
    }
}
