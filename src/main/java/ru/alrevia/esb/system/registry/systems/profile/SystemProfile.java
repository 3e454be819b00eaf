package ru.alrevia.esb.system.registry.systems.profile;

import ru.alrevia.esb.system.profile.commons.Profile;

/**
 * The profile of one system, found by its system name.
 */
public interface SystemProfile extends Profile {

    String getSystemName();
}
