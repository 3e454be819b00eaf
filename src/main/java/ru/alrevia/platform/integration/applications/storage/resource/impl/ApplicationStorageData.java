/*
 * Gson-mapped content of the ".applications" root resource: the stored application names, in a
 * list created on the first add.
 */
package ru.alrevia.platform.integration.applications.storage.resource.impl;

import java.util.ArrayList;
import java.util.List;

public class ApplicationStorageData {

	/**
	 * Null until the first add, and package-private so ApplicationStorageComponent reads it
	 * directly. addApplication does not check for duplicates, and removeApplication drops only the
	 * first match.
	 */
	List<String> applications;
	
	public void addApplication(String applicationName){
		if(applications == null){
			applications = new ArrayList<>();
		}
		applications.add(applicationName);
	}
	
	public void removeApplication(String applicationName){
		if(applications != null){
			applications.remove(applicationName);
		}
	}
	
	public boolean hasApplication(String applicationName){
		if(applications == null){
			return false;
		}
		return applications.contains(applicationName);
	}
	
}
