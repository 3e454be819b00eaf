/*
 * An application item whose bytes live in the ResourceContext under the item's own location. It
 * serves as its own storage adapter, so reads and writes go to the resource looked up by
 * getLocation on each call.
 */
package ru.alrevia.platform.integration.applications.storage.resource.impl.application;

import java.io.InputStream;

import ru.alrevia.esb.resources.AlreviaResource;
import ru.alrevia.platform.integration.applications.impl.StorageItemAdapter;
import ru.alrevia.platform.integration.applications.impl.application.ApplicationItemImpl;
import ru.alrevia.platform.integration.applications.storage.resource.impl.ResourceContext;

public class ResourceApplicationItem extends ApplicationItemImpl implements StorageItemAdapter {
    protected ResourceContext resourceContext;

    public ResourceApplicationItem(ru.alrevia.platform.integration.applications.descriptor.ApplicationComponent applicationComponent, ResourceContext resourceContext) {
        // Java forbids passing this before super() completes, so the adapter is passed as null and
        // then set to this on the next lines.
        super(applicationComponent, null);
        this.resourceContext = resourceContext;
        this.itemAdapter = this;
    }

    @Override
    public InputStream getInputStream() {
        // The resource is looked up on every call and not cached.
        AlreviaResource resource = resourceContext.getResource(this.getLocation());
        return resource.getInputStream();
    }

    @Override
    public void write(InputStream source) throws Exception {
        AlreviaResource resource = resourceContext.getResource(this.getLocation());
        resource.save(source);
    }
}
