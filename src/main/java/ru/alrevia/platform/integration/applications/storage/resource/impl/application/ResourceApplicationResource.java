/*
 * An application resource that keeps its content in the ResourceContext at the fixed location
 * given to the constructor.
 */
package ru.alrevia.platform.integration.applications.storage.resource.impl.application;

import java.io.InputStream;

import ru.alrevia.esb.resources.AlreviaResource;
import ru.alrevia.platform.integration.applications.impl.application.ApplicationResourceImpl;
import ru.alrevia.platform.integration.applications.storage.resource.impl.ResourceContext;

public class ResourceApplicationResource extends ApplicationResourceImpl {
    protected ResourceContext resourceContext;
    protected String location;

    public ResourceApplicationResource(ResourceContext resourceContext, String location) {
        this.resourceContext = resourceContext;
        this.location = location;
    }

    public void write(InputStream source){
        // Each call replaces whatever is stored at that location with the stream's contents.
        AlreviaResource resource = resourceContext.getResource(location);
        resource.save(source);
    }
}
