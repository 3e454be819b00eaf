/*
 * Persisted state of a project: its simple name, its group, and a map from version key to creation
 * timestamp string that ProjectComponent uses as its child list and to find the newest version.
 */
package ru.alrevia.platform.integration.applications.storage.resource.impl.project;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Used for simple serialization purpose
 */
public class ProjectData {
	String name;
	String group;
	
	Map<String, String> versions;
	
	public ProjectData( String name, String group ) {
		this.name = name;
		this.group = group;
	}
	
	public void addVersion( String version, String timestamp ) {
		if( versions == null ) {
			versions = new HashMap<>();
		}
		// The map is created on first add, and an existing key keeps its first timestamp.
		if( !versions.containsKey( version ) ) {
			versions.put( version, timestamp );
		}
	}
	
	public void removeVersion( String version ) {
		if( versions == null ) {
			return;
		}
		versions.remove( version );
	}
	
	public String getLatestVersion() {
		if( versions == null ) return null;
		Optional<Map.Entry<String, String> > latest = versions.entrySet().stream()
				.sorted( new Comparator<Map.Entry<String, String> >() {
					@Override
					public int compare( Map.Entry<String, String> o1, Map.Entry<String, String> o2 ) {
						// Descending string order, so of timestamps "200" and "150" the "200"
						// entry comes first; ties follow HashMap order.
						return -1 * o1.getValue().compareTo( o2.getValue() );
					}
				})
				.findFirst();
		if( !latest.isPresent() ) return null;
		return latest.get().getKey();
	}
}
