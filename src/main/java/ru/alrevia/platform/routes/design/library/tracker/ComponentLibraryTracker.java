/*
 * Watches bundles that carry the component-library provider header, finds each library subfolder
 * under /ru/alrevia/component-library in them, and registers each subfolder's parsed library.json
 * with the shared storage. On activation the component builds a bundle tracker whose customizer
 * turns a matching bundle into a list of descriptors, one per subfolder. The listener's added
 * callback then reads and validates each descriptor file and passes it to storage.addLibrary. Only
 * activate builds the tracker, so open and close act only after activation.
 */
package ru.alrevia.platform.routes.design.library.tracker;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.util.tracker.BundleTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.platform.base.support.CommonUtils;
import ru.alrevia.platform.base.support.JSONUtils;
import ru.alrevia.platform.base.support.osgi.tracker.BundleTrackerCustomizerListener;
import ru.alrevia.platform.base.support.osgi.tracker.BundleTrackerUtils;
import ru.alrevia.platform.base.support.osgi.tracker.UniformBundleTrackerCustomizer;
import ru.alrevia.platform.base.support.osgi.tracker.filter.BundleHeaderFilter;
import ru.alrevia.platform.routes.design.library.ComponentLibrary;
import ru.alrevia.platform.routes.design.library.storage.ComponentLibraryStorage;
import ru.alrevia.platform.routes.design.library.storage.ProvidedLibraryDescriptor;

@Component(service=ComponentLibraryTracker.class,
		immediate=true)
public class ComponentLibraryTracker {
	
	private static final Logger LOG = LoggerFactory.getLogger(ComponentLibraryTracker.class);
	
	/**
	 * An instance built here skips activate, so its tracker stays null and its open and close do
	 * nothing.
	 */
	public static ComponentLibraryTracker create(ComponentLibraryStorage storage, BundleContext bundleContext) {
		return new ComponentLibraryTracker(storage, bundleContext);
	}

	/**
	 * A mandatory reference means Declarative Services activates this component only once a
	 * storage service is bound.
	 */
	@Reference(cardinality=ReferenceCardinality.MANDATORY)
	protected ComponentLibraryStorage storage;
	
	protected BundleContext bundleContext;
	protected BundleTracker<List<ProvidedLibraryDescriptor>> tracker;

	/**
	 * Declarative Services needs this no-argument constructor; injection and activate fill the
	 * fields.
	 */
	public ComponentLibraryTracker() {
		
	}

	@Activate
	public void activate(ComponentContext componentContext) {
		bundleContext = componentContext.getBundleContext();
		// The state mask ORs the bundle state bits, so a bundle is followed while installed,
		// resolved or active, and the filter requires the provider header.
		tracker = BundleTrackerUtils.<List<ProvidedLibraryDescriptor>>createBuilder()
				.addFilter(new BundleHeaderFilter().header(ComponentLibrary.COMPONENT_LIBRARY_PROVIDER_HEADER))
				.customizer(new LibraryTrackerCustomizer()
						.listener(new LibraryTrackerCustomizerListener()))
				.bundleState(Bundle.INSTALLED | Bundle.RESOLVED | Bundle.ACTIVE)
				.get();
		// Opening a BundleTracker also reports bundles that are already in a matching state, not
		// only later ones.
		tracker.open();
	}
	
	@Deactivate
	public void deactivate() {
		// The null check covers deactivation when activate failed before assigning the tracker.
		if (tracker != null)
			tracker.close();
	}
	
	protected ComponentLibraryTracker(ComponentLibraryStorage storage, BundleContext bundleContext) {
		this.storage = storage;
		this.bundleContext = bundleContext;
	}
	
	public void open() {
        if(tracker != null)
            tracker.open();
    }
    
    public void close() {
        if(tracker != null)
            tracker.close();
    }
    
    protected class LibraryTrackerCustomizer extends UniformBundleTrackerCustomizer<List<ProvidedLibraryDescriptor>> {
    	
    	@Override
		protected List<ProvidedLibraryDescriptor> createManagedObject(Bundle bundle, BundleEvent event,
				Map<String, List<?>> filterResults) {
    		// Because recurse is false and the pattern is "*", this returns only direct children
    		// of the root, both files and folders, or null when the path is absent.
    		Enumeration<URL> foundEntries = bundle.findEntries("/ru/alrevia/component-library", "*", false);
    		if (foundEntries == null) {
    			// this bundle does not comprise expected component-library directory
    			LOG.warn("Bundle [{}] marked as library provider but contains no libraries", bundle.getSymbolicName());
    			return null;
    		}
    		List<ProvidedLibraryDescriptor> result = new ArrayList<>();
    		while (foundEntries.hasMoreElements()) {
    			URL entry = foundEntries.nextElement();
    			String entryUrl = entry.toString();
    			// Folder entries end with "/", so plain files lying directly in the root are
    			// skipped.
    			if (entryUrl.endsWith("/")) {
    				// looks like there is a subfolder under component-library root
    				int index = entryUrl.indexOf("/ru/alrevia/component-library");
    				// Cutting at the root path drops the bundle URL's scheme and host part,
    				// leaving a bundle-relative path that keeps its trailing slash.
    				String libraryPath = entryUrl.substring(index);
    				// Strips the root prefix plus its slash and the trailing slash, e.g.
    				// "/ru/alrevia/component-library/foo/" (length 33) gives substring(29, 32) =
    				// "foo".
    				String libraryName = libraryPath.substring("/ru/alrevia/component-library".length()+1, libraryPath.length()-1);
    				// now push it into outgoing collection
    				LOG.info("Found library [{}] in bundle [{}]", libraryName, bundle.getSymbolicName());
    				result.add(new ProvidedLibraryDescriptor(bundle, libraryPath, libraryName));
    			}
    			
    		}
    		
    		return result;
    	}
	}
    
    protected class LibraryTrackerCustomizerListener implements BundleTrackerCustomizerListener<List<ProvidedLibraryDescriptor>> {

		@Override
		public void added(List<ProvidedLibraryDescriptor> managedObject) {
			for (ProvidedLibraryDescriptor descriptor: managedObject) {
				// libraryPath already ends with "/", giving for example
				// "/ru/alrevia/component-library/foo/library.json".
				URL entry = descriptor.bundle.getEntry(descriptor.libraryPath + "library.json");
				if (entry == null) {
					// library folder has no library.json descriptor
					LOG.warn("Descrptor not found for library [{}] in bundle [{}]", descriptor.libraryName, descriptor.bundle.getSymbolicName());
					// Each failure uses continue, so one bad library does not stop the others in
					// the same bundle from registering.
					continue;
				}
				String content = null;
				try (InputStream is = entry.openStream()) {
					// With no charset given, the bytes are decoded with the platform default
					// charset.
					content = new String(is.readAllBytes());
				} catch (IOException e) {
					LOG.error(String.format("Error reading library descriptor [%s] in bundle [%s]",
							descriptor.libraryPath + "library.json",
							descriptor.bundle.getSymbolicName())
						, e);
					continue;
				}
				if (!CommonUtils.isValid(content)) {
					// something went wrong
					LOG.error(String.format("Library descriptor is empty: [%s] in bundle [%s]",
							descriptor.libraryPath + "library.json",
							descriptor.bundle.getSymbolicName()));
					continue;
				}
				JsonObject jo = JSONUtils.getJsonRootObject(content);
				// An object with no keys, such as "{}", is rejected here as well as a null parse
				// result.
				if (jo == null || jo.keySet().isEmpty()) {
					// something went wrong
					LOG.error(String.format("Invalid library descriptor: [%s] in bundle [%s]",
							descriptor.libraryPath + "library.json",
							descriptor.bundle.getSymbolicName()));
					continue;
				}
				// Gson fills Library by matching JSON member names to its field names, and the
				// result must still carry a valid library value.
				ComponentLibraryStorage.Library library = JSONUtils.GSON.fromJson(jo, ComponentLibraryStorage.Library.class);
				if (library == null || !CommonUtils.isValid(library.library)) {
					// something went wrong
					LOG.error(String.format("Invalid library descriptor content: [%s] in bundle [%s]",
							descriptor.libraryPath + "library.json",
							descriptor.bundle.getSymbolicName()));
					continue;
				}
				// -1 is logged when schemas is absent, which keeps it apart from an empty list
				// that logs 0.
				LOG.info("Recognized library [{}] having [{}] schemas", library.library, library.schemas == null? -1 : library.schemas.size());
				// register library in storage
				storage.addLibrary(descriptor, library);
			}
		}

		@Override
		public void modified(List<ProvidedLibraryDescriptor> managedObject) {
			
		}

		@Override
		public void removed(List<ProvidedLibraryDescriptor> managedObject) {
			
		}
    }
}
