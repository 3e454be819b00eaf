/*
 * Runs the resource service as an OSGi component that routes "protocol:path" locations to
 * registered providers. Providers and proxies are bound and unbound dynamically and kept in a
 * ProvidersController, which the lookup methods query by protocol. Every resource returned is
 * wrapped here: a name starting with "$" whose metadata holds an "@SEQUENCE" object reads as a
 * concatenation of other resources. All other resources get a wrapper whose save stamps the
 * resource and its parent folders with the current time in milliseconds.
 */
package ru.alrevia.esb.resources.impl.service;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.CollectionType;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.osgi.service.component.annotations.ReferencePolicyOption;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.esb.resources.AlreviaResource;
import ru.alrevia.esb.resources.AlreviaResourceMetadata;
import ru.alrevia.esb.resources.AlreviaResourceProcessor;
import ru.alrevia.esb.resources.AlreviaResourceProvider;
import ru.alrevia.esb.resources.AlreviaResourceProviderProxy;
import ru.alrevia.esb.resources.AlreviaResourceService;
import ru.alrevia.esb.resources.AlreviaResourceURLFactory;
import ru.alrevia.esb.resources.impl.ResourceWrapper;
import ru.alrevia.platform.base.support.CommonUtils;

@Component(service = AlreviaResourceService.class, immediate = true)
public class AlreviaResourceServiceImpl implements AlreviaResourceService {

    private static final Logger log = LoggerFactory.getLogger(AlreviaResourceServiceImpl.class);
    
    protected BundleContext bundleContext;
    
    protected ProvidersController controller;
    
	@Activate
	public AlreviaResourceServiceImpl(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
		this.controller = new ProvidersController(bundleContext, this);
	}

    /**
     * Multiple, dynamic, greedy binding: each matching provider is handed to the controller as it
     * appears, and removeProvider is called on unbind while the component stays active.
     */
    @Reference(
            cardinality = ReferenceCardinality.MULTIPLE, 
            collectionType=CollectionType.SERVICE, 
            policyOption=ReferencePolicyOption.GREEDY, 
            unbind = "removeProvider", 
            policy = ReferencePolicy.DYNAMIC)
	public void addProvider(AlreviaResourceProvider provider) {
	    controller.addProvider(provider);
	}
	   public void removeProvider(AlreviaResourceProvider provider) {
	        controller.removeProvider(provider);
	    }
	   
	   /**
	    * Proxies are bound the same way as providers and likewise passed straight to the
	    * controller.
	    */
	   @Reference(
	            cardinality = ReferenceCardinality.MULTIPLE, 
	            collectionType=CollectionType.SERVICE, 
	            policyOption=ReferencePolicyOption.GREEDY, 
	            unbind = "removeProxy", 
	            policy = ReferencePolicy.DYNAMIC)
	       public void addProxy(AlreviaResourceProviderProxy proxy) {
	           controller.addProxy(proxy);
	       }
	       public void removeProxy(AlreviaResourceProviderProxy proxy) {
	            controller.removeProxy(proxy);
	        }


    @Override
    public boolean isProtocolAvailable(String protocol) {
        return controller.hasProvider(protocol);
    }
    
    @Override
    public void registerProtocolCallback(String protocol, AlreviaResourceService.AlreviaResourceProtocolAvailableCallback callback) {
        controller.registerProtocolCallback(protocol, callback);
    }

    @Override
    public AlreviaResource getResource(String resourceLocation) {
        if(! CommonUtils.isValid(resourceLocation))
            return null;
        String location = resourceLocation;
        try {
			// Spaces are encoded as %20 before URI parsing and decoded afterwards, since a URI
			// cannot hold a raw space; if parsing fails, the raw location is used as given.
			location = AlreviaResourceURLFactory.getLocalUri(resourceLocation.replaceAll(" ", "%20")).toString().replaceAll("%20", " ");
		} catch (URISyntaxException e) {
			log.warn(String.format("Failed getting local URI for [%s]", resourceLocation), e);
		}
        int index = location.indexOf(":");
        // The protocol must be non-empty: ":x" gives index 0 and returns null, as does a location
        // without a colon. For "file:/a/b.txt" the protocol is "file" and the path "/a/b.txt".
        if(index > 0) {
            String protocol = location.substring(0, index);
            String path = location.substring(index+1);
            if(controller.hasProvider(protocol)) {
                // The provider's result is wrapped again here, so this service's wrapper decides
                // how reads and saves behave on top of the provider's wrapper.
                return wrapResource(controller.getProvider(protocol).getResource(path), protocol, path);
            } else {
                log.warn("Provider not found for: [{}]", location);
                return null;
            }
        }
        return null;
    }

    @Override
    public List<AlreviaResource> getResources(String resourceLocation) {
        if(! CommonUtils.isValid(resourceLocation))
            return Collections.emptyList();
        String location = resourceLocation;
        try {
			location = AlreviaResourceURLFactory.getLocalUri(resourceLocation.replaceAll(" ", "%20")).toString().replaceAll("%20", " ");
		} catch (URISyntaxException e) {
			log.warn(String.format("Failed getting local URI for [%s]", resourceLocation), e);
		}
        int index = location.indexOf(":");
        String protocol;
        String path = "";
        // Unlike getResource, a location without a colon is treated as a bare protocol, and its
        // provider is listed at path "".
        if(index > 0) {
            protocol = location.substring(0, index);
            path = location.substring(index+1);
        } else
            protocol = location;
        if(controller.hasProvider(protocol)) {
            List<AlreviaResource> resources = controller.getProvider(protocol).getResources(path);
            if(resources == null)
                return Collections.emptyList();
            final String rootPath = path;
            // Each child is located at the listed path plus "/" plus its name, so listing
            // "file:/docs" gives a child named "a.txt" the location "/docs/a.txt".
            return resources.stream()
                    .map(r -> wrapResource(r, protocol, rootPath + "/" + r.getName()))
                    .collect(Collectors.toList());
        } else {
            log.warn("Provider not found for: [{}]", location);
            return Collections.emptyList();
        }
    }

	public Map<String, AlreviaResourceProvider> getProviders(){
		return controller.getProviders();
	}
	
	protected void updateResourceTimestamp(AlreviaResource resource, String timestamp) {
	    if(resource == null)
	        return;
	    // Folders are stamped even when exists() is false, while a missing non-folder is skipped;
	    // getMetadata(true) lets a resource without metadata still receive a timestamp.
	    if((!resource.isFolder()) && (!resource.exists()))
	        return;
	    AlreviaResourceMetadata metadata = resource.getMetadata(true);
	    AlreviaResourceMetadata.MetadataSection section = metadata.getSection("resource");
	    // The old value is removed and the new millisecond string is written under the same
	    // "timestamp" key that getTimestamp reads.
	    section.getContent().remove("timestamp");
	    section.getContent().addProperty("timestamp", timestamp);
	    metadata.update();
	}
	
	protected void updateParentTimestamps(AlreviaResource resource, String timestamp) {
	    String url = resource.getURL();
	    // Each pass strips one path segment and stamps that parent: "file:/a/b/c.txt" visits
	    // "file:/a/b", "file:/a" and then "file:", and the loop stops once no "/" remains after
	    // the first character.
	    while(url.lastIndexOf('/') > 0) {
	        url = url.substring(0, url.lastIndexOf('/'));
	        // Each parent is resolved through getResource; a parent that resolves to null is
	        // skipped by updateResourceTimestamp.
	        updateResourceTimestamp(getResource(url), timestamp);
	    }
	}
	
	protected AlreviaResource wrapResource(AlreviaResource origin, String originProtocol, String originLocation) {
	    // getMetadata(true) is called only for names starting with "$", so wrapping any other
	    // resource creates no metadata.
	    if(origin.getName().startsWith("$")) {
	        // Potential sequence
	        AlreviaResourceMetadata.MetadataSection section = origin.getMetadata(true).getSection("resource");
	        if(section.getContent().has("@SEQUENCE")) {
	            JsonElement je = section.getContent().get("@SEQUENCE");
	            // An "@SEQUENCE" value that is not a JSON object falls through to a standard
	            // wrapper.
	            if(je.isJsonObject())
	                return new SequenceResourceWrapper(origin, originProtocol, originLocation, this);
	        }
	    }
	    return new StandardResourceWrapper(origin, originProtocol, originLocation, this);
	}
	
	protected static class SequenceResourceWrapper extends ResourceWrapper implements AlreviaResourceProcessor {

	    AlreviaResourceServiceImpl service;
	    String delimiter = null;
	    List<SequenceItem> sequence;
	    
	    /**
	     * One piece of the joined content: either a listed resource or the delimiter text.
	     */
	    protected abstract class SequenceItem {
	        abstract boolean isRequired();
	        abstract InputStream getInputStream();
	        abstract long getSize();
	    }
	    
	    protected class ResourceSequenceItem extends SequenceItem {
	        AlreviaResource alreviaResource;
	        boolean required = false;
	        
	        public ResourceSequenceItem(AlreviaResource alreviaResource, boolean required) {
	            this.alreviaResource = alreviaResource;
	            this.required = required;
	        }

	        @Override
	        boolean isRequired() {
	            return required;
	        }

	        @Override
	        InputStream getInputStream() {
	            if(alreviaResource == null && !required)
	                return new ByteArrayInputStream(new byte[0]);
	            return alreviaResource.getInputStream();
	        }

            @Override
            long getSize() {
                if(alreviaResource == null && !required)
                    return 0;
                return alreviaResource.getSize();
            }
	    }

	    protected class StringSequenceItem extends SequenceItem {
	        String value;
	        
	        public StringSequenceItem(String value) {
	            this.value = value;
	        }

            @Override
            boolean isRequired() {
                return true;
            }

            @Override
            InputStream getInputStream() {
                // getBytes() without a charset uses the platform default encoding, both here and
                // in getSize.
                return new ByteArrayInputStream(this.value.getBytes());
            }

            @Override
            long getSize() {
                // This counts the bytes from getBytes(), matching the stream content.
                return this.value.getBytes().length;
            }
	    }
	    
        public SequenceResourceWrapper(AlreviaResource origin, String originProtocol, String originLocation,
                AlreviaResourceServiceImpl serviceImpl) {
            // A fresh ArrayList is passed so that the wrapper's copy can take this instance as its
            // only processor.
            super(origin, originProtocol, originLocation, new ArrayList<>());
            this.processors.add(this);
            service = serviceImpl;
            buildSequence();
        }
        
        protected void buildSequence() {
            sequence = new ArrayList<>();
            JsonObject sequenceContent = origin.getMetadata(true).getSection("resource").getContent().get("@SEQUENCE").getAsJsonObject();
            try {
                // A missing or non-string "delimiter" leaves it null, so items are joined with
                // nothing between them; "__LF__" inside it becomes a newline.
                delimiter = sequenceContent.get("delimiter").getAsString().replace("__LF__", "\n");
            } catch (Exception e) {}
            try {
                // With items [a, b, c] and delimiter ",", the sequence becomes a, ",", b, ",", c,
                // which is five entries.
                JsonArray arr = sequenceContent.get("items").getAsJsonArray();
                // every item but the last one is followed by the delimiter
                for(int i=0; i < arr.size()-1; i++) {
                    String url = arr.get(i).getAsJsonObject().get("url").getAsString();
                    boolean required = false;
                    try {
                        // "required" stays false when the key is absent or not a boolean.
                        required = arr.get(i).getAsJsonObject().get("required").getAsBoolean();
                    } catch (Exception e) {}
                    // getResource may return null; the item is still added, and its stream or size
                    // call will then throw unless the item is optional.
                    AlreviaResource resource = service.getResource(url);
                    ResourceSequenceItem si = new ResourceSequenceItem(resource, required);
                    sequence.add(si);
                    if(delimiter != null)
                        sequence.add(new StringSequenceItem(delimiter));
                }
                // The last item is added without a delimiter. An empty items array fails at
                // arr.get(-1) here and leaves the sequence empty; a failure earlier in the loop
                // keeps the items added so far.
                String url = arr.get(arr.size()-1).getAsJsonObject().get("url").getAsString();
                boolean required = false;
                try {
                    required = arr.get(arr.size()-1).getAsJsonObject().get("required").getAsBoolean();
                } catch (Exception e) {}
                // Item URLs go through the service's getResource, so an item can itself be a "$"
                // sequence and is expanded the same way.
                AlreviaResource resource = service.getResource(url);
                ResourceSequenceItem si = new ResourceSequenceItem(resource, required);
                sequence.add(si);
            } catch (Exception e) {}
        }
        
        @Override
        public long getSize() {
            // Delimiters count toward the total: "ab", ",", "cd" give 2 + 1 + 2 = 5.
            long size = 0;
            for(SequenceItem si : sequence)
                size += si.getSize();
            return size;
        }

        @Override
        public InputStream getInputStream() {
            // Each item stream is opened now, not as reading reaches it; a missing optional item
            // reads as empty.
            List<InputStream> streams = new ArrayList<>();
            try {
                for(SequenceItem item : sequence)
                    streams.add(item.getInputStream());
            } catch (RuntimeException e) {
                // Streams opened before the failing item are closed before the exception is
                // rethrown, so none of them stay open.
                for(InputStream s : streams) {
                    if(s == null)
                        continue;
                    try {
                        s.close();
                    } catch (IOException ignored) {}
                }
                throw e;
            }
            // SequenceInputStream reads the streams in list order and closes each one when it
            // reaches that stream's end.
            SequenceInputStream sequenceInputStream =
                    new SequenceInputStream(Collections.enumeration(streams));
            return sequenceInputStream;
        }

        @Override
        public InputStream preProcess(InputStream origin, AlreviaResource resource) {
            // do nothing
            return null;
        }

        @Override
        public void postProcess(AlreviaResource resource) {
            // do nothing
        }
	    
	}
	
	/**
	 * Wraps ordinary resources and, after each save, stamps the resource and each of its parent
	 * folders with one shared millisecond timestamp. Its preProcess returns null, so the saved
	 * content passes through unchanged.
	 */
	protected static class StandardResourceWrapper extends ResourceWrapper implements AlreviaResourceProcessor {
        AlreviaResourceServiceImpl service;
        
        public StandardResourceWrapper(AlreviaResource origin, String originProtocol, String originLocation,
                AlreviaResourceServiceImpl serviceImpl) {
            super(origin, originProtocol, originLocation, new ArrayList<>());
            this.processors.add(this);
            service = serviceImpl;
        }

        @Override
        public InputStream preProcess(InputStream origin, AlreviaResource resource) {
            return null;
        }

        @Override
        public void postProcess(AlreviaResource resource) {
            // Do update timestamp
            String timestamp = "" + Calendar.getInstance().getTimeInMillis();
            // The resource argument is this wrapper, so the parent walk starts from its
            // "protocol:location" URL.
            service.updateResourceTimestamp(resource, timestamp);
            service.updateParentTimestamps(resource, timestamp);
        }

        @Override
        public void save(InputStream inputStream) {
            // Delegating to ResourceWrapper.save keeps the pre-process, save, post-process order
            // that triggers the timestamp update.
            super.save(inputStream);
        }
	}

}
