/*
 * Tests RevisionHelper through an anonymous RevisionHelperAdapter that reports a fixed status and
 * revision number. The adapter records status updates in a list and writes item streams into a
 * map. The first test stamps a revision onto maven locations and checks the regenerated features
 * XML. The second checks that illegal transitions are refused without touching the status. The
 * third makes the features installer fail and checks that the cluster sequence is released. OSGi
 * lookups are satisfied by temporarily mocking FrameworkUtil.getBundle for the class each path
 * uses.
 */
package ru.alrevia.platform.integration.applications.impl.application;

import static ru.alrevia.platform.testing.OsgiMocks.bundleServing;
import static org.junit.jupiter.api.Assertions.*;

import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

import ru.alrevia.base.generator.template.TemplateService;
import ru.alrevia.platform.base.support.osgi.OSGIUtils;
import ru.alrevia.platform.core.artifact.ext.features.FeaturesInstaller;
import ru.alrevia.platform.core.artifact.installer.builder.ClusterInstaller;
import ru.alrevia.platform.core.artifact.installer.builder.InstallationResult;
import ru.alrevia.platform.core.artifact.service.ArtifactService;
import ru.alrevia.platform.integration.applications.AlreviaApplication.ITEM_TYPE;
import ru.alrevia.platform.integration.applications.AlreviaApplicationRevision.REVISION_STATUS;
import ru.alrevia.platform.integration.applications.descriptor.ApplicationComponent;
import ru.alrevia.platform.integration.applications.descriptor.ApplicationDescriptor;
import ru.alrevia.platform.integration.applications.descriptor.ApplicationFeatures;
import ru.alrevia.platform.integration.applications.exceptions.RevisionCausedException;
import ru.alrevia.platform.integration.applications.exceptions.RevisionIllegalTransition;
import ru.alrevia.platform.integration.applications.exceptions.RevisionNotConfigurable;
import ru.alrevia.platform.integration.applications.impl.ServiceHelper;
import ru.alrevia.platform.integration.applications.impl.build.FeaturesTemplate;
import ru.alrevia.platform.runtime.cellar.sequence.CellarSequenceManager;

class RevisionHelperTest {

    /**
     * Every status passed to updateStatus, in call order; the refusal test expects it to stay
     * empty.
     */
    final List<REVISION_STATUS> updates = new ArrayList<>();
    /**
     * Text written per item location, decoded as UTF-8, so tests can inspect generated files such
     * as features.xml.
     */
    final Map<String, String> written = new HashMap<>();

    /**
     * Minimal helper over a descriptor named demo 1.0.0 with no components or items.
     */
    RevisionHelper helper(REVISION_STATUS status, int revision) {
        ApplicationDescriptor descriptor = new ApplicationDescriptor();
        descriptor.name = "demo";
        descriptor.version = "1.0.0";
        return helper(new ApplicationContentImpl(descriptor), status, revision);
    }

    /**
     * getCurrentStatus and getRevisionNumber return the given values on every call, so the helper
     * sees a fixed state.
     */
    RevisionHelper helper(ApplicationContentImpl content, REVISION_STATUS status, int revision) {
        return new RevisionHelper(content, new RevisionHelper.RevisionHelperAdapter() {
            public REVISION_STATUS getCurrentStatus() { return status; }
            public void updateStatus(REVISION_STATUS s) { updates.add(s); }
            public int getRevisionNumber() { return revision; }
            public void writeItem(String location, InputStream stream) throws IOException {
                written.put(location, new String(stream.readAllBytes(), StandardCharsets.UTF_8));
            }
        });
    }

    /**
     * Fills a descriptor component in place. The maven and target locations start out equal, and
     * the priority is fixed at 80, which shows up as the bundle start level in the features XML.
     */
    static ApplicationComponent component(ApplicationComponent component, String id, ITEM_TYPE type, String location, String maven) {
        component.id = id;
        component.type = type;
        component.internalLocation = location;
        component.mavenLocation = maven;
        component.targetLocation = maven;
        component.priority = 80;
        return component;
    }

    @Test
    void updateStampsTheRevisionAndRegeneratesTheFeaturesFile() throws Exception {
        ApplicationDescriptor descriptor = new ApplicationDescriptor();
        descriptor.name = "demo";
        descriptor.version = "1.0.0";
        // The features component's internal location "features.xml" is also the key its
        // regenerated file is written under.
        descriptor.features = (ApplicationFeatures) component(new ApplicationFeatures(), "g.demo", ITEM_TYPE.FEATURES, "features.xml", "mvn:g/demo/1.0.0/xml/features");
        ApplicationComponent bundle = component(new ApplicationComponent(), "b", ITEM_TYPE.BUNDLE, "bundles/b.jar", "mvn:g/b/1.0.0");
        descriptor.components.add(bundle);
        ApplicationContentImpl content = new ApplicationContentImpl(descriptor);
        // Content items are keyed by internal location, matching the components' internalLocation
        // values.
        content.items.put("features.xml", new ApplicationItemImpl(descriptor.features, null));
        content.items.put("bundles/b.jar", new ApplicationItemImpl(bundle, null));

        // The template service only knows the features template; any other id yields null.
        TemplateService templates = id -> FeaturesTemplate.ID.equals(id) ? new FeaturesTemplate() : null;
        Bundle platform = bundleServing(TemplateService.class, templates);
        try (MockedStatic<FrameworkUtil> framework = mockStatic(FrameworkUtil.class)) {
            // The static mock lives only inside this try, so the bundle lookup is redirected just
            // during update.
            framework.when(() -> FrameworkUtil.getBundle(ServiceHelper.class)).thenReturn(platform);
            helper(content, REVISION_STATUS.NEW, 3).update();
        }
        // Revision 3 is appended as ".REV_003", padded to three digits, so "mvn:g/b/1.0.0" becomes
        // "mvn:g/b/1.0.0.REV_003".
        assertEquals("mvn:g/b/1.0.0.REV_003", bundle.mavenLocation);
        String features = written.get("features.xml");
        // The features repository name joins the features id and the stamped version:
        // g.demo-1.0.0.REV_003.
        assertTrue(features.contains("<features name=\"g.demo-1.0.0.REV_003\""), features);
        assertTrue(features.contains("<feature name=\"g.demo\" version=\"1.0.0.REV_003\">"), features);
        // The bundle entry uses the component priority 80 as its start level and the stamped maven
        // location.
        assertTrue(features.contains("<bundle start-level=\"80\">mvn:g/b/1.0.0.REV_003</bundle>"), features);
    }

    @Test
    void refusesTransitionsTheStatusDoesNotAllow() {
        // Cases refused here: install from NEW, deploy from INSTALLED, and uninstall from
        // DEPLOYED.
        assertThrows(RevisionIllegalTransition.class, () -> helper(REVISION_STATUS.NEW, 1).install());
        assertThrows(RevisionIllegalTransition.class, () -> helper(REVISION_STATUS.INSTALLED, 1).deploy());
        assertThrows(RevisionIllegalTransition.class, () -> helper(REVISION_STATUS.DEPLOYED, 1).uninstall());
        // nothing to configure in a revision without editable items
        assertThrows(RevisionNotConfigurable.class, () -> helper(REVISION_STATUS.NEW, 1).configure());
        // Refusals happen before any status change, so no update was recorded.
        assertTrue(updates.isEmpty());
    }

    @Test
    void aFailedRepositoryStepReleasesTheSequence() throws Exception {
        ApplicationDescriptor descriptor = new ApplicationDescriptor();
        descriptor.name = "demo";
        descriptor.version = "1.0.0";
        descriptor.features = (ApplicationFeatures) component(new ApplicationFeatures(), "g.demo", ITEM_TYPE.FEATURES, "features.xml", "mvn:g/demo/1.0.0/xml/features");
        // A result whose error is set stands for a failed repository install.
        InstallationResult failed = mock(InstallationResult.class);
        when(failed.getError()).thenReturn(new Exception("repository not added"));
        // The installer's fluent calls return the same mock, so refresh, inSequence and install
        // can be chained; install then yields the failure.
        FeaturesInstaller features = mock(FeaturesInstaller.class);
        when(features.refresh()).thenReturn(features);
        when(features.inSequence("mvn:g/demo/1.0.0/xml/features")).thenReturn(features);
        when(features.install()).thenReturn(failed);
        ClusterInstaller cluster = mock(ClusterInstaller.class);
        when(cluster.typed(FeaturesInstaller.class)).thenReturn(features);
        // Deep stubs let installers().cluster().groups("alrevia") be stubbed as one chain that
        // returns the cluster installer.
        ArtifactService artifacts = mock(ArtifactService.class, RETURNS_DEEP_STUBS);
        when(artifacts.installers().cluster().groups("alrevia")).thenReturn(cluster);
        CellarSequenceManager sequences = mock(CellarSequenceManager.class, RETURNS_DEEP_STUBS);

        BundleContext context = mock(BundleContext.class);
        ServiceReference<?> artifactsRef = mock(ServiceReference.class);
        ServiceReference<?> sequencesRef = mock(ServiceReference.class);
        // Services are looked up by class name through the mocked context, which returns the two
        // mocks.
        doReturn(artifactsRef).when(context).getServiceReference(ArtifactService.class.getName());
        doReturn(sequencesRef).when(context).getServiceReference(CellarSequenceManager.class.getName());
        doReturn(artifacts).when(context).getService(artifactsRef);
        doReturn(sequences).when(context).getService(sequencesRef);
        Bundle platform = mock(Bundle.class);
        when(platform.getBundleContext()).thenReturn(context);
        try (MockedStatic<FrameworkUtil> framework = mockStatic(FrameworkUtil.class)) {
            // Only this test's lookup through OSGIUtils is redirected to the mocked platform
            // bundle.
            framework.when(() -> FrameworkUtil.getBundle(OSGIUtils.class)).thenReturn(platform);
            // Install is allowed from DEPLOYED, so the helper reaches the installer, and the
            // installer error surfaces as RevisionCausedException.
            assertThrows(RevisionCausedException.class, () -> helper(new ApplicationContentImpl(descriptor), REVISION_STATUS.DEPLOYED, 1).install());
        }
        // The sequence is released under the same features location it was entered with, even
        // though the install failed.
        verify(sequences).releaseSequence("mvn:g/demo/1.0.0/xml/features");
    }
}
