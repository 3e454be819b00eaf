/*
 * Keeps an application's descriptor, items and resources in a ResourceContext, with a flag that
 * marks unsaved changes. fromContext reads "descriptor.json" from the context and parses it with
 * Gson. readDescriptor then turns the features component and each listed component into a
 * ResourceApplicationItem keyed by its location. A failure while reading or processing is logged
 * and yields content with an empty descriptor instead of throwing. createItem and createResource
 * register new entries and raise the flag, while save only lowers it and leaves the writing to the
 * caller.
 */
package ru.alrevia.platform.integration.applications.storage.resource.impl.application;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.esb.resources.AlreviaResource;
import ru.alrevia.platform.base.support.JSONUtils;
import ru.alrevia.platform.integration.applications.ApplicationResource;
import ru.alrevia.platform.integration.applications.descriptor.ApplicationDescriptor;
import ru.alrevia.platform.integration.applications.impl.StorageApplicationContentAdapter;
import ru.alrevia.platform.integration.applications.impl.StorageItemAdapter;
import ru.alrevia.platform.integration.applications.impl.application.ApplicationContentImpl;
import ru.alrevia.platform.integration.applications.impl.application.ApplicationItemImpl;
import ru.alrevia.platform.integration.applications.storage.resource.impl.ResourceContext;

public class ResourceApplicationContent extends ApplicationContentImpl implements StorageApplicationContentAdapter{
    private static final Logger LOG = LoggerFactory.getLogger(ResourceApplicationContent.class);
    /**
     * Shared by all instances and used here only for parsing; pretty printing affects only output,
     * never parsing.
     */
    private static Gson GSON = (new GsonBuilder()).setPrettyPrinting().create();

    /**
     * Set by createItem and createResource until save clears it; RevisionComponent reads this
     * field directly to decide whether to run a revision update.
     */
    protected boolean isDirty = false;
    protected ResourceContext resourceContext;

    public static ResourceApplicationContent fromContext(ResourceContext resourceContext){
        ApplicationDescriptor descriptor = null;
        AlreviaResource descriptorResource = resourceContext.getResource("descriptor.json");
        // A missing file leaves descriptor null, so the empty-descriptor branch below is taken.
        if (descriptorResource.exists()){
            try{
                descriptor = GSON.fromJson(JSONUtils.getJsonRootObject(descriptorResource.getAsString()), ApplicationDescriptor.class);
            }
            catch (Exception ignore){
                LOG.error("Error reading descriptor [" + descriptorResource.getURL() + "]", ignore);
            }
        }
        // Covers both a missing file and a parse failure.
        if (descriptor == null) return new ResourceApplicationContent(new ApplicationDescriptor(), resourceContext);

        ResourceApplicationContent result = new ResourceApplicationContent(descriptor, resourceContext);
        try {
            // If building an item throws, the partly filled content is dropped and fresh content
            // with an empty descriptor is returned instead.
            result.readDescriptor();
            return result;
        }
        catch (Exception ignore){
            LOG.error("Error processing descriptor [" + descriptorResource.getURL() + "]", ignore);
            return new ResourceApplicationContent(new ApplicationDescriptor(), resourceContext);
        }
    }

    public ResourceApplicationContent(ApplicationDescriptor descriptor, ResourceContext resourceContext) {
        super(descriptor);
        this.resourceContext = resourceContext;
    }

    /**
     * Features come first, then each component in descriptor order; because createItem raises the
     * flag, content freshly loaded from a valid descriptor already reports itself dirty.
     */
    public void readDescriptor() throws Exception {
        createItem(descriptor.features);
        for (ru.alrevia.platform.integration.applications.descriptor.ApplicationComponent comp: descriptor.getComponents()){
            createItem(comp);
        }
    }

    public ResourceContext getResourceContext() {
        return resourceContext;
    }

    public boolean isDirty() {
        return isDirty;
    }

    protected void setDirty(boolean dirty) {
        isDirty = dirty;
    }

    /**
     * Only clears the flag; nothing is written to storage here.
     */
    public void save(){
        setDirty(false);
    }

    @Override
    public StorageItemAdapter createItem(ru.alrevia.platform.integration.applications.descriptor.ApplicationComponent applicationComponent) throws Exception {
        ResourceApplicationItem item = new ResourceApplicationItem(applicationComponent, resourceContext);
        // A second component with the same location replaces the earlier item.
        items.put(item.getLocation(), item);
        setDirty(true);
        return item;
    }

    @Override
    public ApplicationResource createResource(String location, InputStream inputStream) throws Exception {
        ResourceApplicationResource res = new ResourceApplicationResource(resourceContext, location);
        // The data is written before the resource is registered, so a write that throws leaves the
        // resources map unchanged.
        res.write(inputStream);
        resources.put(location, res);
        setDirty(true);
        return res;
    }

    @Override
    public StorageItemAdapter getItemAdapter(String location) throws Exception {
        // Returns null when nothing is stored under the location or the stored item is of another
        // type.
        ApplicationItemImpl item = (ApplicationItemImpl) items.get(location);
        return item instanceof ResourceApplicationItem ? (ResourceApplicationItem) item : null;
    }
}
