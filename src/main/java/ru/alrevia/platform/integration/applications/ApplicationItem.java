package ru.alrevia.platform.integration.applications;

import java.io.InputStream;

/**
 * An item of an application revision's content, stored at its location.
 */
public interface ApplicationItem {

	String getId();

	String getLocation();

	boolean isRevisionable();

	InputStream getInputStream();
}
