package ru.alrevia.platform.profiles.runtime;

/**
 * Base interface for profile instance
 */
public interface Profile {
	/**
	 * Returns the ID of the profile
	 * 
	 * @return Profile ID
	 */
	String getId();
	
	/**
	 * Returns the type of the profile
	 * 
	 * @return Profile type
	 */
	String getType();
}
