/*
 * Adapts the legacy profile operations to the ESB system layer's profile manager. Creation builds
 * a ProfileDto and installs it. Every other operation first resolves its argument with findProfile
 * against the current profile list and then passes the found DTO on. No state is kept beyond the
 * injected manager, so each call sees the profiles as they are at that moment.
 */
package ru.alrevia.platform.core.management.profile.support.legacy;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;

import com.google.gson.Gson;

import ru.alrevia.esb.system.management.profile.manager.dto.ProfileDto;

/**
 * The legacy profile operations by id or system name, over the ESB system layer's profile manager.
 */
@SuppressWarnings("removal")
@Component(service = ProfileManager.class, immediate = true)
public class LegacyProfileManager implements ProfileManager {

	/**
	 * Mandatory, so the component is not activated until an ESB profile manager is available.
	 */
	@Reference(cardinality = ReferenceCardinality.MANDATORY)
	ru.alrevia.esb.system.management.profile.manager.ProfileManager profileManager;

	@Override
	public void createProfile(String id, String name, String description) throws Exception {
		ProfileDto profile = new ProfileDto();
		profile.setUuid(id);
		profile.setName(name);
		profile.setDescription(description);
		profileManager.installProfile(profile);
	}

	@Override
	public String getProfileConfig(String idOrName) throws Exception {
		return new Gson().toJson(findProfile(idOrName));
	}

	@Override
	public void startProfile(String idOrName) throws Exception {
		profileManager.startProfile(findProfile(idOrName));
	}

	@Override
	public void stopProfile(String idOrName) throws Exception {
		profileManager.stopProfile(findProfile(idOrName));
	}

	@Override
	public void uninstallProfile(String idOrName) throws Exception {
		profileManager.uninstallProfile(findProfile(idOrName));
	}

	protected ProfileDto findProfile(String idOrName) throws Exception {
		for (ProfileDto profile : profileManager.getProfiles()) {
			// The first profile whose uuid or name equals the argument wins; if none matches, an
			// IllegalArgumentException names the value that was sought.
			if (idOrName.equals(profile.getUuid()) || idOrName.equals(profile.getName())) {
				return profile;
			}
		}
		throw new IllegalArgumentException("Profile [" + idOrName + "] not found");
	}
}
