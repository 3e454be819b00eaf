/*
 * Contract for looking up a system's account and creating one from a login, password and
 * classifier.
 */
package ru.alrevia.platform.core.management.profile.support.legacy;

public interface AccountManager {

	String getAccountForSystem(String system) throws Exception;
	void createAccountForSystem(String system, String account, String login, String password, String classifier) throws Exception;
}
