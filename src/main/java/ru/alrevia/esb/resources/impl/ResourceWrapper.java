/*
 * Decorates another resource with a URL built from a protocol and a location, and with a chain of
 * processors run around save. Every other call is forwarded to the wrapped resource unchanged. On
 * save, each processor's preProcess may replace the input stream in turn, the final stream is
 * written to the wrapped resource, and then each processor's postProcess runs in the same order.
 */
package ru.alrevia.esb.resources.impl;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.alrevia.esb.resources.AlreviaResource;
import ru.alrevia.esb.resources.AlreviaResourceMetadata;
import ru.alrevia.esb.resources.AlreviaResourceProcessor;

/**
 * Default wrapper to resource
 */
public class ResourceWrapper implements AlreviaResource {

    protected AlreviaResource origin;
    
    protected List<AlreviaResourceProcessor> processors;
    
    protected String originProtocol;
    protected String originLocation;
    
    public ResourceWrapper(AlreviaResource originResource, String originProtocol, String originLocation,
            List<AlreviaResourceProcessor> resourceProcessors) {
        this.origin = originResource;
        this.originProtocol = originProtocol;
        this.originLocation = originLocation;
        // A non-null list is copied into a new ArrayList, so later changes to the caller's list do
        // not reach this wrapper and subclasses can append to it; a null list yields an immutable
        // empty list, which cannot be added to.
        this.processors = resourceProcessors == null ? Collections.emptyList() : new ArrayList<AlreviaResourceProcessor>(resourceProcessors);
    }
    
    @Override
    public InputStream getInputStream() {
        return origin.getInputStream();
    }

    @Override
    public String getAsString() {
        return origin.getAsString();
    }

    @Override
    public String getAsString(String encoding) {
        return origin.getAsString(encoding);
    }

    @Override
    public void delete() {
        origin.delete();
    }

    @Override
    public void save(InputStream inputStream) {
        InputStream current = inputStream;
        for(AlreviaResourceProcessor processor : processors) {
            InputStream prev = current;
            current = processor.preProcess(current, this);
            // A processor that returns null leaves the stream as it was, so a processor that
            // changes nothing need not hand the input back.
            if(current == null)
                current = prev;
        }
        origin.save(current);
        // Post-processing starts only after origin.save returns; if save throws, no postProcess
        // call happens.
        for(AlreviaResourceProcessor processor : processors) {
            processor.postProcess(this);
        }
    }

    @Override
    public boolean exists() {
        return origin.exists();
    }

    @Override
    public boolean isFolder() {
        return origin.isFolder();
    }

    @Override
    public String getName() {
        return origin.getName();
    }

    @Override
    public void rename(String name) {
        origin.rename(name);
    }

    @Override
    public long getSize() {
        return origin.getSize();
    }

    @Override
    public URL getLocation() {
        return origin.getLocation();
    }

    @Override
    public boolean hasMetadata() {
        return origin.hasMetadata();
    }

    @Override
    public AlreviaResourceMetadata getMetadata() {
        return origin.getMetadata();
    }

    @Override
    public AlreviaResourceMetadata getMetadata(boolean create) {
        return origin.getMetadata(create);
    }
    
    @Override
    public String getURL() {
        // For protocol "file" and location "/a/b.txt" this gives "file:/a/b.txt".
        return originProtocol + ":" + originLocation;
    }
    
    @Override
    public String getTimestamp() {
        return origin.getTimestamp();
    }

    @Override
    public RESOURCE_SCOPE getScope() {
        return origin.getScope();
    }

}
