/*
 * Base for resource providers: subclasses look up raw resources by location, and this class
 * filters listings by name patterns. It wraps every returned resource in a ResourceWrapper
 * carrying this provider's protocol, the resource's location and the configured processors.
 * Protocol, ignore patterns and processors are plain settable fields, read again on each call.
 */
package ru.alrevia.esb.resources.impl;

import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import ru.alrevia.esb.resources.AlreviaResource;
import ru.alrevia.esb.resources.AlreviaResourceProcessor;
import ru.alrevia.esb.resources.AlreviaResourceProvider;
import ru.alrevia.platform.base.support.CommonUtils;

public abstract class AbstractResourceProvider implements AlreviaResourceProvider {
    
    protected String protocol;
    
    protected String folderNameIgnoreExpression = "";
    
    protected String resourceNameIgnoreExpression = "";
    
    protected List<AlreviaResourceProcessor> processors;
    
    protected abstract AlreviaResource doGetResource(String location);
    
    protected abstract List<AlreviaResource> doGetResources(String location);

    @Override
    public AlreviaResource getResource(String location) {
        // The location is passed through unchanged and becomes the path part of the wrapper's URL.
        return new ResourceWrapper(doGetResource(location), getProtocol(), location, getProcessors());
    }

    @Override
    public List<AlreviaResource> getResources(String location) {
        // One trailing slash is dropped so child paths join with a single "/": "/docs/" becomes
        // "/docs", and a child named "a.txt" gets location "/docs/a.txt"; a null location becomes
        // "", giving "/a.txt".
        String loc = location;
        if(loc == null)
            loc = "";
        else if(loc.endsWith("/"))
            loc = loc.substring(0, loc.length()-1);
        final String fLoc = loc;
        List<AlreviaResource> alreviaResources = doGetResources(loc);
        if(alreviaResources != null) {
            return alreviaResources.stream()
                    .filter(res -> ! isToIgnore(res))
                    .map(res -> new ResourceWrapper(res, getProtocol(), fLoc + "/" + res.getName(), getProcessors()))
                    .collect(Collectors.toList());
        }
        // A null listing from the subclass is passed on as null, not as an empty list.
        return null;
    }
    
    protected boolean isToIgnore(AlreviaResource item) {
        if(item.isFolder())
            return isToIgnoreByName(folderNameIgnoreExpression, item);
        return isToIgnoreByName(resourceNameIgnoreExpression, item);
    }

    protected boolean isToIgnoreByName(String expression, AlreviaResource item) {
        if(!CommonUtils.isValid(expression))
            return false;
        // Pattern.matches requires the whole name to match, so the expression "tmp" ignores a
        // resource named "tmp" but not one named "tmp1".
        return Pattern.matches(expression, item.getName());
    }
    
    @Override
    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }
    
    public void setIgnoreFolders(String expression) {
        this.folderNameIgnoreExpression = expression;
    }
    
    public void setIgnoreResources(String expression) {
        this.resourceNameIgnoreExpression = expression;
    }
    
    public List<AlreviaResourceProcessor> getProcessors() {
        return processors;
    }

    public void setProcessors(List<AlreviaResourceProcessor> processors) {
        this.processors = processors;
    }
	
	

}
