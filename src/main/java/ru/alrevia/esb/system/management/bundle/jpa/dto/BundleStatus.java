package ru.alrevia.esb.system.management.bundle.jpa.dto;

/**
 * State of a deployed bundle, after the OSGi bundle states; UNINSTALL once it is removed.
 */
public enum BundleStatus {
    INSTALLED, RESOLVED, STARTING, STOPPING, ACTIVE, UNINSTALL
}
