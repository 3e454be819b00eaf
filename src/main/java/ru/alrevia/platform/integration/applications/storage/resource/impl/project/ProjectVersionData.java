/*
 * Persisted form of a version: its number and the VERSION_STATUS name that ProjectVersionComponent
 * reads back.
 */
package ru.alrevia.platform.integration.applications.storage.resource.impl.project;

public class ProjectVersionData {
	String versionNumber;
	String status;
	
	public ProjectVersionData( String versionNumber, String status ) {
		this.versionNumber = versionNumber;
		this.status = status;
	}
}
