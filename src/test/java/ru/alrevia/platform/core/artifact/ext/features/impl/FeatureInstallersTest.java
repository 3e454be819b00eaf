/*
 * Exercises feature installers built through the installer builders in two modes. Local mode calls
 * the Karaf FeaturesService, and cluster mode calls Cellar's features MBean once per group. setUp
 * mocks FrameworkUtil statically, so a lookup of the OSGIUtils bundle returns a mocked bundle
 * whose context serves both services by class name. It also activates Services with a group
 * manager that knows one group. tearDown has to close the static mock, because otherwise it stays
 * registered on the thread.
 */
package ru.alrevia.platform.core.artifact.ext.features.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.net.URI;
import java.util.EnumSet;
import java.util.Set;

import org.apache.karaf.cellar.core.Group;
import org.apache.karaf.cellar.core.GroupManager;
import org.apache.karaf.cellar.features.management.CellarFeaturesMBean;
import org.apache.karaf.features.FeaturesService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

import ru.alrevia.platform.base.support.osgi.OSGIUtils;
import ru.alrevia.platform.core.artifact.ext.features.FeatureInstaller;
import ru.alrevia.platform.core.artifact.ext.features.FeaturesInstaller;
import ru.alrevia.platform.core.artifact.installer.builder.InstallationResult;
import ru.alrevia.platform.core.artifact.installer.builder.impl.InstallersWithDefaultsImpl;
import ru.alrevia.platform.runtime.cellar.helper.Services;

class FeatureInstallersTest {

    MockedStatic<FrameworkUtil> frameworkUtil;
    BundleContext context;
    FeaturesService featuresService;
    CellarFeaturesMBean cellarFeatures;
    Services services;
    InstallersWithDefaultsImpl installers = new InstallersWithDefaultsImpl();

    <T> void register(Class<T> type, T service) {
        ServiceReference<?> reference = mock(ServiceReference.class);
        doReturn(reference).when(context).getServiceReference(type.getName());
        doReturn(service).when(context).getService(reference);
    }

    @BeforeEach
    void setUp() {
        context = mock(BundleContext.class);
        Bundle bundle = mock(Bundle.class);
        when(bundle.getBundleContext()).thenReturn(context);
        frameworkUtil = mockStatic(FrameworkUtil.class);
        // Only FrameworkUtil.getBundle for OSGIUtils is stubbed, so any code that reaches the
        // services through that bundle gets the mocked context.
        frameworkUtil.when(() -> FrameworkUtil.getBundle(OSGIUtils.class)).thenReturn(bundle);
        featuresService = mock(FeaturesService.class);
        cellarFeatures = mock(CellarFeaturesMBean.class);
        register(FeaturesService.class, featuresService);
        register(CellarFeaturesMBean.class, cellarFeatures);

        GroupManager groupManager = mock(GroupManager.class);
        // The alrevia group can be found by name and is also the only local group, so a cluster
        // install that names no groups targets it.
        Group group = new Group("alrevia");
        when(groupManager.findGroupByName("alrevia")).thenReturn(group);
        when(groupManager.listLocalGroups()).thenReturn(Set.of(group));
        services = new Services();
        services.groupManager = groupManager;
        // activate runs after groupManager is assigned, because Services needs it from that point
        // on.
        services.activate();
    }

    @AfterEach
    void tearDown() {
        services.deactivate();
        frameworkUtil.close();
    }

    @Test
    void localFeaturesRepositoryIsAddedThenItsFeaturesInstalled() throws Exception {
        // The installer turns the group/artifact/version/type/classifier location into the mvn:
        // URI that the first verify below expects.
        FeaturesInstaller installer = installers.local().sourceLocation("a.b/app-features/1.0/xml/features")
                .typed(FeaturesInstaller.class).installFeatures("a.b.app");

        assertTrue(installer.install().isSuccessful());
        // In Karaf, the boolean on addRepository asks it to install the repository's features. It
        // is false here because the features are installed in a separate call, while
        // removeRepository is given true so that they are uninstalled.
        verify(featuresService).addRepository(new URI("mvn:a.b/app-features/1.0/xml/features"), false);
        // No options were chosen, so installFeatures gets an empty option set.
        verify(featuresService).installFeatures(Set.of("a.b.app"), EnumSet.noneOf(FeaturesService.Option.class));

        assertTrue(installer.uninstall().isSuccessful());
        verify(featuresService).removeRepository(new URI("mvn:a.b/app-features/1.0/xml/features"), true);
    }

    @Test
    void localFeatureInstallPassesVersionAndOptions() throws Exception {
        InstallationResult result = installers.local().typed(FeatureInstaller.class)
                .feature("a.b.app").version("1.0-REV_3").noStart().install();

        assertTrue(result.isSuccessful());
        // Version 1.0-REV_3 arrives as 1.0.REV_3, with the hyphen replaced by a dot, and noStart
        // becomes NoAutoStartBundles.
        verify(featuresService).installFeature("a.b.app", "1.0.REV_3", EnumSet.of(FeaturesService.Option.NoAutoStartBundles));
    }

    @Test
    void clusterFeaturesRepositoryIsAddedToTheGroup() throws Exception {
        // Here the location is given already prefixed with mvn:, and it reaches Cellar unchanged.
        FeaturesInstaller installer = installers.cluster().groups("alrevia").typed(FeaturesInstaller.class).refresh();
        installer.setSourceLocation("mvn:a.b/app-features/1.0/xml/features");
        installer.installFeatures("a.b.app");

        assertTrue(installer.install().isSuccessful());
        verify(cellarFeatures).addRepository("alrevia", "mvn:a.b/app-features/1.0/xml/features", null, false);
        verify(cellarFeatures).installFeature("alrevia", "a.b.app");

        assertTrue(installer.uninstall().isSuccessful());
        verify(cellarFeatures).removeRepository("alrevia", "mvn:a.b/app-features/1.0/xml/features", true);
    }

    @Test
    void clusterFeatureResultsAreKeptPerFeature() throws Exception {
        // Only b fails. The stub matches on the feature name, because a is installed with the same
        // group and boolean arguments.
        doThrow(new IllegalArgumentException("Feature b doesn't exist in cluster group alrevia"))
                .when(cellarFeatures).installFeature(eq("alrevia"), eq("b"), any(), eq(true), eq(false), eq(false), eq(true));

        InstallationResult result = installers.cluster().typed(FeatureInstaller.class)
                .feature("a").version("1.0-SNAPSHOT").noRefresh().upgrade()
                .feature("b").noRefresh().upgrade().install();

        // a is installed with its version normalised in the same way, 1.0-SNAPSHOT becoming
        // 1.0.SNAPSHOT, together with the flags that noRefresh and upgrade produce.
        verify(cellarFeatures).installFeature("alrevia", "a", "1.0.SNAPSHOT", true, false, false, true);
        // A failing feature does not fail the whole result. The result reports success with a HAS
        // FAILED SUBRESULTS message and holds one failed sub-result for b.
        assertTrue(result.isSuccessful());
        assertEquals("HAS FAILED SUBRESULTS", result.getMessage());
        assertEquals(1, result.getSubResults().stream().filter(r -> !r.isSuccessful() && "b".equals(r.getObject())).count());
    }

    @Test
    void clusterInstallFailsWithoutAKnownGroup() {
        // nowhere matches no known group, so the result fails with a message instead of installing
        // anything.
        InstallationResult result = installers.cluster().groups("nowhere").typed(FeatureInstaller.class).feature("a").install();

        assertFalse(result.isSuccessful());
        assertEquals("No groups to install to", result.getMessage());
    }
}
