/*
 * Deprecated and marked for removal: the JMX-described contract for creating, starting, stopping
 * and uninstalling a profile and for reading its configuration. Every operation except creation
 * takes one argument that may be either the profile ID or its system name.
 */
package ru.alrevia.platform.core.management.profile.support.legacy;

import ru.alrevia.esb.platform.base.management.core.api.Operation;
import ru.alrevia.esb.platform.base.management.core.api.Parameter;

@Deprecated(since = "1.10", forRemoval = true)
public interface ProfileManager {

	@Operation(desc = "Create and deploy new profile")
	void createProfile(
			@Parameter(desc = "Profile ID", name = "id")
			String id,
			@Parameter(desc = "System name", name = "name") 
			String name,
			@Parameter(desc = "Description", name = "description")			
			String description) throws Exception;

    @Deprecated(since = "1.10", forRemoval = true)
    @Operation(desc = "Get profile configuration")
	String getProfileConfig(@Parameter(desc = "Profile ID or system name", name = "idOrName") 
		String idOrName) throws Exception;

	@Operation(desc = "Start profile")
	void startProfile(@Parameter(desc = "Profile ID or system name", name = "idOrName") 
		String idOrName) throws Exception;

	@Operation(desc = "Stop profile")
	void stopProfile(@Parameter(desc = "Profile ID or system name", name = "idOrName") 
		String idOrName) throws Exception;

	@Operation(desc = "Uninstall profile")
	void uninstallProfile(@Parameter(desc = "Profile ID or system name", name = "idOrName") 
		String idOrName) throws Exception;

}
