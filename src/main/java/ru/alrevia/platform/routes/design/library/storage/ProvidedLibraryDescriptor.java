/*
 * Describes a component library shipped inside an OSGi bundle: the bundle, the folder within it
 * and the library name. getLibraryResources scans that folder once and caches one
 * ProvidedLibraryResource per file, with its bundle URL, its path below the folder and its file
 * name. ComponentLibraryStorage reads this list to copy the files into storage.
 */
package ru.alrevia.platform.routes.design.library.storage;

import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.osgi.framework.Bundle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provided library descriptor (basically from bundle)
 *
 */
public class ProvidedLibraryDescriptor {
	
	private static final Logger LOG = LoggerFactory.getLogger(ProvidedLibraryDescriptor.class); 
	
	public static final String LIBRARY_PATH = "/ru/alrevia/component-library";
	
	public Bundle bundle;
	public String libraryPath;
	public String libraryName;
	
	protected List<ProvidedLibraryResource> libraryResources = null;
	
	
	public ProvidedLibraryDescriptor(Bundle bundle, String path, String name) {
		this.bundle = bundle;
		this.libraryPath = path;
		this.libraryName = name;
	}
	
	public List<ProvidedLibraryResource> getLibraryResources() {
		if (libraryResources == null) {
			libraryResources = new ArrayList<>();
			// Recursive search with pattern *.*, so only entries whose name contains a dot are
			// listed; findEntries returns null when nothing matches, leaving the list empty.
			Enumeration<URL> entries = bundle.findEntries(libraryPath, "*.*", true);
			if (entries != null) {
				while(entries.hasMoreElements()) {
					URL entry = entries.nextElement();
					String entryUrl = entry.toString();
					if (entryUrl.endsWith("/")) {
						// directory
						continue;
					}
					// ../ru/alrevia/component-library/hierarchy/file.txt
					String resourcePath = entryUrl.substring(entryUrl.indexOf(libraryPath) + libraryPath.length());
					// ../file.txt
					String resourceName = null;
					// Example: the entry .../ru/alrevia/component-library/xsd/a.xsd, with
					// libraryPath /ru/alrevia/component-library, gives the path /xsd/a.xsd and the
					// name a.xsd. indexOf uses the first occurrence of libraryPath.
					int index = resourcePath.lastIndexOf('/');
					// Without any slash, the whole path is used as the name.
					if (index < 0) {
						resourceName = resourcePath;
					} else {
						resourceName = resourcePath.substring(index + 1);
					}
					
					ProvidedLibraryResource resource = new ProvidedLibraryResource();
					resource.url = entry;
					resource.path = resourcePath;
					resource.name = resourceName;
					libraryResources.add(resource);
				}
			}
		}
		return libraryResources;
	}
	
	/**
	 * Plain holder filled by getLibraryResources and read by ComponentLibraryStorage when
	 * uploading library resources.
	 */
	public static class ProvidedLibraryResource {
		URL url;
		String name;
		String path;
	}
}
