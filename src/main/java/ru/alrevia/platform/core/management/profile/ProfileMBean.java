package ru.alrevia.platform.core.management.profile;

import ru.alrevia.esb.platform.base.management.core.ManagementCore;
import ru.alrevia.esb.platform.base.management.core.Qualifier;

/**
 * Qualifier of one profile (integration system); the MBeans of its parts hang under it.
 */
public interface ProfileMBean {

	String PROFILE_KEY = "profile";

	public interface Helper {

		/**
		 * The runtime root extended with profile=profileName.
		 */
		public static Qualifier getQualifier(String profileName) {
			return ManagementCore.Q_RUNTIME.qualifier(PROFILE_KEY, profileName);
		}
	}
}
