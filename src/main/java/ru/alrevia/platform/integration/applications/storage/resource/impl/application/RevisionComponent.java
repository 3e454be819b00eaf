/*
 * Represents one numbered revision of an application version, stored in a subcontext named by that
 * number. Its status metadata lives in ".revision" and its content in ".content" inside that
 * subcontext. The constructor loads the content through ResourceApplicationContent.fromContext,
 * and the descriptor, items and resources are served from it. Each lifecycle action builds a
 * RevisionHelper over that content and this component, which also serves as the helper's adapter
 * for status and item writes. save runs the helper's update, clears the flag, writes
 * descriptor.json and finally persists the metadata.
 */
package ru.alrevia.platform.integration.applications.storage.resource.impl.application;

import com.google.gson.JsonElement;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.esb.resources.AlreviaResource;
import ru.alrevia.platform.core.artifact.ArtifactCoordinates;
import ru.alrevia.platform.integration.applications.ApplicationItem;
import ru.alrevia.platform.integration.applications.ApplicationResource;
import ru.alrevia.platform.integration.applications.AlreviaApplicationRevision;
import ru.alrevia.platform.integration.applications.descriptor.ApplicationDescriptor;
import ru.alrevia.platform.integration.applications.exceptions.RevisionException;
import ru.alrevia.platform.integration.applications.impl.StorageApplicationContentAdapter;
import ru.alrevia.platform.integration.applications.impl.application.RevisionHelper;
import ru.alrevia.platform.integration.applications.storage.resource.impl.AbstractResourceComponent;
import ru.alrevia.platform.integration.applications.storage.resource.impl.ResourceContext;

public class RevisionComponent extends AbstractResourceComponent<RevisionData> implements AlreviaApplicationRevision, RevisionHelper.RevisionHelperAdapter {

    private static final Logger LOG = LoggerFactory.getLogger(RevisionComponent.class);
    int revisionNumber;
    ApplicationVersionComponent versionComponent;
    ResourceApplicationContent applicationContent;

    final String CONTENT_RESOURCE_NAME = "version.content";

    public RevisionComponent(ResourceContext resourceContext, ApplicationVersionComponent versionComponent, int revisionNumber){
        super(resourceContext.subcontext("" + revisionNumber));
        this.revisionNumber = revisionNumber;
        this.versionComponent = versionComponent;

        // this.resourceContext is already the revision subcontext set by super, so the content
        // sits one level below it; a missing or unreadable descriptor gives empty content.
        this.applicationContent = ResourceApplicationContent.fromContext(this.resourceContext.subcontext(".content"));
    }

    public RevisionComponent(ResourceContext resourceContext, ApplicationVersionComponent versionComponent, String revisionNumber){
        // A string that is not a number throws NumberFormatException from parseInt.
        this(resourceContext, versionComponent, Integer.parseInt(revisionNumber));
    }


    @Override
    protected Class<RevisionData> getDataObjectClass() {
        return RevisionData.class;
    }

    @Override
    protected String getRootResourceName() {
        return ".revision";
    }

    @Override
    protected RevisionData createDataObject(){
        // Used when no stored metadata exists; revision 3 becomes "3", which RevisionData parses
        // back to 3.
        return new RevisionData("" + revisionNumber);
    }

    @Override
    public String getComponentKey() {
        return "" + revisionNumber;
    }

    @Override
    public void init() {
        super.init();
        initContent();
    }

    @Override
    public void save() {
        if (this.applicationContent != null && this.applicationContent.isDirty){
            // Revision 0 skips the helper update but still has its flag cleared and its descriptor
            // written.
            if (this.revisionNumber > 0) {
                try {
                    RevisionHelper helper = new RevisionHelper(this.applicationContent, this);
                    helper.update();
                }
                catch (Exception e){
                    LOG.error("ERROR saving revision", e);
                    // Returning here skips clearing the flag, writing the descriptor and saving
                    // metadata, so the content stays dirty for the next save.
                    return;
                }
            }
            this.applicationContent.save();
        }
        // The descriptor is rewritten on every save, dirty or not, as compact JSON because
        // JsonElement.toString does not pretty print.
        if (this.applicationContent != null && this.applicationContent.getDescriptor() != null){
            JsonElement je = GSON.toJsonTree(this.applicationContent.getDescriptor());
            AlreviaResource descriptorResource = this.applicationContent.getResourceContext().getResource("descriptor.json");
            try (InputStream is = IOUtils.toInputStream(je.toString());) {
                descriptorResource.save(is);
            } catch (IOException e) {
                LOG.error("Error saving descriptor to ["+ descriptorResource.getURL() + "]", e);
            }

        }


        // Metadata is persisted last, after the content and descriptor.
        super.save();
    }

    // extension point for subclasses
    protected void initContent() {

    }

    @Override
    public StorageApplicationContentAdapter adapt() {
        return this.applicationContent;
    }

    /**
     * Stores a deep copy, so later changes to the caller's object do not reach this revision; on
     * failure the error is logged and the previous descriptor stays.
     */
    public void setDescriptor(ApplicationDescriptor applicationDescriptor){
        try {
            this.applicationContent.setDescriptor(
                createCopy(applicationDescriptor));
        }
        catch (Exception e){
            LOG.error("Error setting descriptor", e);
        }
    }

    protected ApplicationDescriptor createCopy(ApplicationDescriptor origin) throws Exception {
        // The copy is a JSON round trip, so only fields that Gson serializes are kept.
        return GSON.fromJson(
                GSON.toJsonTree(origin, ApplicationDescriptor.class).deepCopy(),
                ApplicationDescriptor.class
                );


    }

    /**
     * For each component, features included, whose id matches a revisionable item, both locations
     * get a qualifier; revision 7 yields "REV_007" and revision 1234 yields "REV_1234", since %03d
     * pads to at least three digits.
     */
    protected void changeDescriptorComponentsVersion(){
        List<ru.alrevia.platform.integration.applications.descriptor.ApplicationComponent> components = new ArrayList<>();
        components.add(this.applicationContent.getDescriptor().features);
        components.addAll(this.applicationContent.getDescriptor().getComponents());
        List<String> revisionableIds = this.applicationContent.getItems().stream().filter(item -> item.isRevisionable()).map(item -> item.getId()).collect(Collectors.toList());
        for (ru.alrevia.platform.integration.applications.descriptor.ApplicationComponent component: components){
            if (!revisionableIds.contains(component.id)) continue;
            ArtifactCoordinates coordinates = ArtifactCoordinates.fromUrl(component.mavenLocation);
            coordinates.qualifier(String.format("REV_%03d",this.revisionNumber));
            component.mavenLocation = coordinates.toMavenString();
            coordinates = ArtifactCoordinates.fromUrl(component.targetLocation);
            coordinates.qualifier(String.format("REV_%03d",this.revisionNumber));
            component.targetLocation = coordinates.toMavenString();
        }
    }

    @Override
    public int getRevisionNumber() {
        return this.revisionNumber;
    }

    @Override
    public REVISION_STATUS getStatus() {
        // RevisionData reports NEW when no status has been set.
        return this.dataObject.getStatus();
    }

    @Override
    public void configure() throws RevisionException{
        RevisionHelper helper = new RevisionHelper(this.applicationContent, this);
        helper.configure();
    }

    @Override
    public void deploy() throws RevisionException{
        RevisionHelper helper = new RevisionHelper(this.applicationContent, this);
        helper.deploy();
    }

    @Override
    public void install() throws RevisionException{
        RevisionHelper helper = new RevisionHelper(this.applicationContent, this);
        helper.install();
    }

    @Override
    public void installDev() throws RevisionException {
        RevisionHelper helper = new RevisionHelper(this.applicationContent, this);
        helper.installDev();
    }

    @Override
    public void uninstall() throws RevisionException{
        RevisionHelper helper = new RevisionHelper(this.applicationContent, this);
        helper.uninstall();
    }

    @Override
    public ApplicationDescriptor getDescriptor() {
        return applicationContent.getDescriptor();
    }

    @Override
    public List<ApplicationItem> getItems() {
        return applicationContent.getItems();
    }

    @Override
    public List<ApplicationResource> getResources() {
        return applicationContent.getResources();
    }

    @Override
    public REVISION_STATUS getCurrentStatus() {
        return getStatus();
    }

    @Override
    public void updateStatus(REVISION_STATUS newStatus) {
        // The status changes in memory first; if the write fails, only a log entry records that
        // storage still holds the old status.
        this.dataObject.status = newStatus;
        try {
            updateRootResource();
        }
        catch (Exception e){
            LOG.error("Error updating root resource", e);
        }
    }

    @Override
    public void writeItem(String location, InputStream inputStream) throws Exception {
        // getItemAdapter returns null for an unknown location or an item of another type, which
        // makes this call throw NullPointerException.
        this.applicationContent.getItemAdapter(location).write(inputStream);
    }
}
