/*
 * Drives local installers for jar, blueprint and plain bundle artifacts against a mocked bundle
 * context. setUp registers the default local artifact installer with a fresh
 * InstallersWithDefaultsImpl. typed() builds an artifact from a category and a location, asks for
 * a typed installer and points that installer's helper at the mocked context. Each install then
 * appears as installBundle calls whose location prefix depends on the category, and follow-up
 * calls land on the mocked bundle.
 */
package ru.alrevia.platform.core.artifact.installer.builder.impl.local;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Version;
import org.osgi.framework.startlevel.BundleStartLevel;

import ru.alrevia.platform.core.artifact.Artifact;
import ru.alrevia.platform.core.artifact.ArtifactCoordinates;
import ru.alrevia.platform.core.artifact.Artifacts;
import ru.alrevia.platform.core.artifact.installer.builder.InstallationResult;
import ru.alrevia.platform.core.artifact.installer.builder.impl.InstallersWithDefaultsImpl;
import ru.alrevia.platform.core.artifact.installer.builder.typed.BlueprintInstaller;
import ru.alrevia.platform.core.artifact.installer.builder.typed.CommonBundleInstaller;
import ru.alrevia.platform.core.artifact.installer.builder.typed.impl.JarInstallerImpl;
import ru.alrevia.platform.core.artifact.installer.builder.typed.impl.TypedInstallerHelperAware;
import ru.alrevia.platform.core.artifact.installer.impl.DefaultLocalArtifactInstaller;
import ru.alrevia.platform.core.artifact.repository.impl.DeployedArtifactImpl;

class LocalInstallersTest {

    BundleContext context;
    Bundle bundle;
    InstallersWithDefaultsImpl installers;

    @BeforeEach
    void setUp() {
        context = mock(BundleContext.class);
        bundle = mock(Bundle.class);
        when(bundle.getSymbolicName()).thenReturn("a.b.app");
        when(bundle.getVersion()).thenReturn(new Version("1.0.0"));
        // The empty bundle array means no bundle counts as installed, until a test replaces this
        // stub.
        when(context.getBundles()).thenReturn(new Bundle[0]);
        installers = new InstallersWithDefaultsImpl();
        DefaultLocalArtifactInstaller local = new DefaultLocalArtifactInstaller();
        local.setCollector(installers);
        local.init();
    }

    <T extends CommonBundleInstaller> T typed(String category, String location, Class<T> type) {
        // The category chooses the artifact type, and the type chooses the installer class; jar,
        // for example, yields JarInstallerImpl.
        Artifact artifact = Artifacts.create(category);
        artifact.getCoordinates().set(ArtifactCoordinates.fromUrl(location));
        T installer = installers.local().artifact(new DeployedArtifactImpl(artifact, location)).typed(type);
        ((LocalBundleInstallerHelper) ((TypedInstallerHelperAware) installer).getHelper()).setBundleContext(context);
        return installer;
    }

    @Test
    void installsJarWrappedStartsAndUninstalls() throws Exception {
        // A jar location is installed with the wrap: prefix added.
        when(context.installBundle("wrap:mvn:a.b/app/1.0")).thenReturn(bundle);
        BundleStartLevel startLevel = mock(BundleStartLevel.class);
        when(bundle.adapt(BundleStartLevel.class)).thenReturn(startLevel);

        CommonBundleInstaller installer = typed("jar", "mvn:a.b/app/1.0", CommonBundleInstaller.class);
        assertInstanceOf(JarInstallerImpl.class, installer);
        // The start level is applied through the BundleStartLevel adapter, and the result's object
        // is the installed bundle's symbolic name.
        InstallationResult result = installer.start().startLevel(90).install();

        assertTrue(result.isSuccessful());
        assertEquals("a.b.app", result.getObject());
        verify(startLevel).setStartLevel(90);
        verify(bundle).start();

        // Uninstall looks the bundle up by the same wrapped location, so this stub must be in
        // place before uninstall is called.
        when(context.getBundle("wrap:mvn:a.b/app/1.0")).thenReturn(bundle);
        assertTrue(installer.uninstall().isSuccessful());
        verify(bundle).uninstall();
    }

    @Test
    void installsBlueprintFromItsLocation() throws Exception {
        when(context.installBundle(anyString())).thenReturn(bundle);

        assertTrue(typed("blueprint", "mvn:a.b/routes/1.0/xml", BlueprintInstaller.class).install().isSuccessful());
        // The blueprint category adds the blueprint: prefix and keeps the xml type segment.
        verify(context).installBundle("blueprint:mvn:a.b/routes/1.0/xml");
    }

    @Test
    void presentBundleIsKeptOrUpdatedByOptions() throws Exception {
        // A bundle named a.b.app with version 1.0.0 is now present.
        when(context.getBundles()).thenReturn(new Bundle[] {bundle});

        // Name and version match the present bundle, so installOnlyIfMissing keeps it. The single
        // installBundle and uninstall verified below both come from the forced install.
        InstallationResult kept = typed("bundle", "mvn:a.b/app/1.0", CommonBundleInstaller.class)
                .update("a.b.app", "1.0.0").installOnlyIfMissing().install();
        assertTrue(kept.isSuccessful());

        CommonBundleInstaller forced = typed("bundle", "mvn:a.b/app/1.0", CommonBundleInstaller.class);
        when(context.installBundle("mvn:a.b/app/1.0")).thenReturn(bundle);
        // forceInstall uninstalls the present bundle and then installs it again from the location.
        assertTrue(forced.update("a.b.app").forceInstall().install().isSuccessful());
        verify(bundle).uninstall();
        verify(context).installBundle("mvn:a.b/app/1.0");

        // startOnly fails for an artifact that does not match the present bundle.
        assertFalse(typed("bundle", "mvn:x/y/1", CommonBundleInstaller.class).startOnly().install().isSuccessful());
    }

    @Test
    void artifactThatDoesNotResolveFailsWithItsError() throws Exception {
        BundleException notFound = new BundleException("Error downloading mvn:a.b/missing/1.0");
        when(context.installBundle("mvn:a.b/missing/1.0")).thenThrow(notFound);

        InstallationResult result = typed("bundle", "mvn:a.b/missing/1.0", CommonBundleInstaller.class).start().install();

        assertFalse(result.isSuccessful());
        // The result carries the very exception the context threw, and start is never reached.
        assertSame(notFound, result.getError());
        verify(bundle, never()).start();
    }
}
