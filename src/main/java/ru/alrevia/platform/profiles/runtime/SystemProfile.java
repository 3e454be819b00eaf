package ru.alrevia.platform.profiles.runtime;

import java.util.List;

/**
 * Base interface for system instances
 */
public interface SystemProfile extends Profile {
	/**
	 * Returns the list of in-connector instances inside this system
	 * 
	 * @return List of in-connector instances
	 */
	List<InConnector> getInConnectors();
	
	/**
	 * Returns the list of out-connector instances inside this system
	 * 
	 * @return List of out-connector instances
	 */
	List<OutConnector> getOutConnectors();
	
	/**
	 * Returns default out-connector instance
	 * 
	 * @return {@link OutConnector} instance or null, if the notion of default out-connector is not applicable
	 */
	OutConnector getDefaultOutConnector();
}
