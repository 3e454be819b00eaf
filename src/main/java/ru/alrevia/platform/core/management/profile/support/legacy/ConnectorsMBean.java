/*
 * Holds the keys of a profile's connectors section; the helper appends section=connectors to the
 * profile qualifier, which ConnectorMBean then extends per connector.
 */
package ru.alrevia.platform.core.management.profile.support.legacy;

import ru.alrevia.esb.platform.base.management.core.Qualifier;
import ru.alrevia.platform.core.management.profile.ProfileMBean;

public interface ConnectorsMBean {
	
	public static final String CONNECTORS_KEY = "section";
	public static final String CONNECTORS_KEY_VALUE = "connectors";
	
	public interface Helper {
		
		public static Qualifier getQualifier(String profileName) {
			return ProfileMBean.Helper.getQualifier(profileName).qualifier(CONNECTORS_KEY, CONNECTORS_KEY_VALUE);
		}
		
	}
	
}
