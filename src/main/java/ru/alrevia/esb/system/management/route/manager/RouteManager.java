/*
 * Contract for installing and removing a system's default route.
 */
package ru.alrevia.esb.system.management.route.manager;

public interface RouteManager {

    void createDefaultRoute(String systemName) throws Exception;

    void uninstallDefaultRoute(String systemName) throws Exception;
}
