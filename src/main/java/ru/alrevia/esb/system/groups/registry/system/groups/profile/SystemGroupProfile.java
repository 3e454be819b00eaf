/*
 * Profile contract that adds a profile name and re-declares send for any request object.
 */
package ru.alrevia.esb.system.groups.registry.system.groups.profile;

import ru.alrevia.esb.system.profile.commons.Profile;

public interface SystemGroupProfile extends Profile {

    String getProfileName();

    @Override
    void send(Object request);
}
