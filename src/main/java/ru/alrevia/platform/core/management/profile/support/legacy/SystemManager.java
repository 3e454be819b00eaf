/*
 * Contract for resolving a system's UUID from its name.
 */
package ru.alrevia.platform.core.management.profile.support.legacy;

public interface SystemManager {

	String getUUIDbyName(String name) throws Exception;
}
