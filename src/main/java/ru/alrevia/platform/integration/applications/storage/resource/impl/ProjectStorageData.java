/*
 * Gson-mapped content of the ".projects" root resource, holding the stored project names. The list
 * stays null until the first add; addProject does not check for duplicates, and removeProject
 * drops only the first match.
 */
package ru.alrevia.platform.integration.applications.storage.resource.impl;

import java.util.ArrayList;
import java.util.List;

public class ProjectStorageData {

	List<String> projects;
	
	public void addProject(String projectName){
		if(projects == null){
			projects = new ArrayList<>();
		}
		projects.add(projectName);
	}
	
	public void removeProject(String projectName){
		if(projects != null){
			projects.remove(projectName);
		}
	}
	
	public boolean hasProject(String projectName){
		if(projects == null){
			return false;
		}
		return projects.contains(projectName);
	}
	
}
