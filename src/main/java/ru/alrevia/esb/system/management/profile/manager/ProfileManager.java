/*
 * Declares the lifecycle of a profile backed by a bundle. Install, start and stop return the
 * resulting bundle state and uninstall removes it. Lookups return profile DTOs by UUID, as a list,
 * or by permission subject or object, and restore rebuilds profiles from stored state.
 */
package ru.alrevia.esb.system.management.profile.manager;

import java.util.List;

import ru.alrevia.esb.system.management.bundle.jpa.dto.BundleDto;
import ru.alrevia.esb.system.management.profile.manager.dto.ProfileDto;

public interface ProfileManager {

    BundleDto installProfile(ProfileDto profile) throws Exception;

    BundleDto startProfile(ProfileDto profile) throws Exception;

    BundleDto stopProfile(ProfileDto profile) throws Exception;

    ProfileDto getProfile(ProfileDto profile) throws Exception;

    List<ProfileDto> getProfiles() throws Exception;

    List<ProfileDto> getPermissionsBySubject(String uuid) throws Exception;

    List<ProfileDto> getPermissionsByObject(String uuid) throws Exception;

    void uninstallProfile(ProfileDto profileDto) throws Exception;

    void restore() throws Exception;

}
