/*
 * Wires the real profile, connector, permission, bridge-profile, route and bundle managers over
 * Hibernate services on a per-test in-memory H2 database. The mocked BundleContext answers
 * installBundle by opening the generated jar and recording a stateful mock bundle. Tests drive
 * installs, connector and permission creation, stop and start, uninstall, restore and a refused
 * install. They check the bundle map, the database-backed DTOs and the Blueprint XML inside the
 * generated jars. The bundles map is the shared state: installBundle adds to it, uninstall removes
 * from it, and getBundle and getBundles read it.
 */
package ru.alrevia.esb.system.management.profile.manager;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.*;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.JarFile;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Version;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import ru.alrevia.esb.system.connector.impl.ConnectorServiceImpl;
import ru.alrevia.esb.system.core.permission.jpa.impl.PermissionServiceImpl;
import ru.alrevia.esb.system.core.template.DefaultTemplate;
import ru.alrevia.esb.system.core.template.TemplateCollector;
import ru.alrevia.esb.system.jpa.entity.System;
import ru.alrevia.esb.system.jpa.impl.SystemServiceImpl;
import ru.alrevia.esb.system.management.bridge.profile.manager.BridgeProfileManagerImpl;
import ru.alrevia.esb.system.management.bridge.profile.manager.mapper.BridgeProfileMapperImpl;
import ru.alrevia.esb.system.management.bundle.jpa.dto.BundleDto;
import ru.alrevia.esb.system.management.bundle.jpa.dto.BundleStatus;
import ru.alrevia.esb.system.management.bundle.manager.BundleManagerImpl;
import ru.alrevia.esb.system.management.connector.manager.ConnectorManagerImpl;
import ru.alrevia.esb.system.management.connector.manager.dto.ConnectorDto;
import ru.alrevia.esb.system.management.connector.manager.mapper.ConnectorMapperImpl;
import ru.alrevia.esb.system.management.permission.manager.PermissionManagerImpl;
import ru.alrevia.esb.system.management.permission.manager.dto.PermissionDto;
import ru.alrevia.esb.system.management.permission.manager.mapper.PermissionMapperImpl;
import ru.alrevia.esb.system.management.profile.manager.dto.ProfileDto;
import ru.alrevia.esb.system.management.profile.manager.mapper.ProfileMapperImpl;
import ru.alrevia.esb.system.management.route.manager.RouteManagerImpl;
import ru.alrevia.platform.core.management.profile.support.legacy.LegacyConnectorHelper;

/**
 * The profile stack (029 over 024-030) as the Blueprint files join it, on an in-memory H2 database;
 * the OSGi framework is a mocked BundleContext whose bundles keep their state.
 */
class ProfileManagerImplTest {

    /**
     * The static counter gives each test its own database name (profiles1, profiles2, ...), so no
     * two tests share an in-memory database.
     */
    private static final AtomicInteger DB = new AtomicInteger();

    /**
     * The bundle manager writes its generated jars here; every bundle location is a file URI into
     * this directory.
     */
    @TempDir
    Path dir;

    private SessionFactory sessionFactory;
    /**
     * Keyed by bundle location, so a reinstall at the same location replaces the earlier entry.
     */
    private final Map<String, Bundle> bundles = new HashMap<>();
    private BundleContext context;
    private SystemServiceImpl systemService;
    private ConnectorManagerImpl connectorManager;
    private PermissionManagerImpl permissionManager;
    private ProfileManagerImpl profileManager;

    @BeforeEach
    void setUp() throws Exception {
        sessionFactory = new Configuration().configure()
                .setProperty("hibernate.connection.url", "jdbc:h2:mem:profiles" + DB.incrementAndGet())
                .setProperty("hibernate.hbm2ddl.auto", "create-drop")
                .buildSessionFactory();
        context = mock(BundleContext.class);
        // All three answers go through install and the bundles map, so every manager sees the same
        // installed bundles.
        when(context.installBundle(anyString())).thenAnswer(i -> install(i.getArgument(0)));
        when(context.getBundle(anyString())).thenAnswer(i -> bundles.get((String) i.getArgument(0)));
        when(context.getBundles()).thenAnswer(i -> bundles.values().toArray(new Bundle[0]));

        systemService = new SystemServiceImpl();
        systemService.setSessionFactory(sessionFactory);
        ConnectorServiceImpl connectorService = new ConnectorServiceImpl();
        connectorService.setSessionFactory(sessionFactory);
        PermissionServiceImpl permissionService = new PermissionServiceImpl();
        permissionService.setSessionFactory(sessionFactory);
        BundleManagerImpl bundleManager = new BundleManagerImpl();
        bundleManager.setBundleContext(context);
        bundleManager.setBundleDir(dir.toString());
        bundleManager.setSystemService(systemService);
        ConnectorMapperImpl connectorMapper = new ConnectorMapperImpl();

        // The only template: "endpoint", with defaults endpointName "out" and uri "log:out", and
        // empty role, type and subtype.
        DefaultTemplate template = new DefaultTemplate();
        template.setTemplateName("endpoint");
        template.setTemplateFileName("endpoint-connector.xml");
        template.setTemplateResource("templates/endpoint-connector.xml");
        template.setParams(Map.of("endpointName", "out", "uri", "log:out", "role", "", "type", "", "subtype", ""));
        TemplateCollector templates = new TemplateCollector();
        templates.register(template);

        connectorManager = new ConnectorManagerImpl();
        connectorManager.setBundleManager(bundleManager);
        connectorManager.setTemplateCollector(templates);
        connectorManager.setSystemService(systemService);
        connectorManager.setConnectorService(connectorService);
        connectorManager.setConnectorMapper(connectorMapper);

        permissionManager = new PermissionManagerImpl();
        permissionManager.setPermissionService(permissionService);
        permissionManager.setSystemService(systemService);
        permissionManager.setPermissionMapper(new PermissionMapperImpl());

        BridgeProfileManagerImpl bridgeProfileManager = new BridgeProfileManagerImpl();
        bridgeProfileManager.setSystemService(systemService);
        bridgeProfileManager.setBridgeProfileMapper(new BridgeProfileMapperImpl());

        RouteManagerImpl routeManager = new RouteManagerImpl();
        routeManager.setBundleManager(bundleManager);

        profileManager = new ProfileManagerImpl();
        profileManager.setBundleManager(bundleManager);
        profileManager.setSystemService(systemService);
        // The profile mapper reuses the connector mapper handed to the connector manager.
        profileManager.setProfileMapper(new ProfileMapperImpl(connectorMapper));
        profileManager.setBridgeProfileManager(bridgeProfileManager);
        profileManager.setConnectorManager(connectorManager);
        profileManager.setPermissionManager(permissionManager);
        profileManager.setRouteManager(routeManager);
        profileManager.setIsRestoreFromDB("true");
    }

    @AfterEach
    void tearDown() {
        sessionFactory.close();
    }

    /** A mocked bundle that reads its name and version from the installed jar and keeps its state. */
    private Bundle install(String location) throws Exception {
        Bundle bundle = mock(Bundle.class);
        // The bundle's state is held here and read and changed by the stubbed lambdas below; it
        // starts as INSTALLED.
        AtomicInteger state = new AtomicInteger(Bundle.INSTALLED);
        // The location is a file URI; the manifest's symbolic name and version are what
        // bundleNamed later searches by.
        try (JarFile jar = new JarFile(new File(new java.net.URI(location)))) {
            String name = jar.getManifest().getMainAttributes().getValue("Bundle-SymbolicName");
            String version = jar.getManifest().getMainAttributes().getValue("Bundle-Version");
            when(bundle.getSymbolicName()).thenReturn(name);
            when(bundle.getVersion()).thenReturn(Version.parseVersion(version));
        }
        when(bundle.getLocation()).thenReturn(location);
        when(bundle.getState()).thenAnswer(i -> state.get());
        // start makes the bundle ACTIVE and stop makes it RESOLVED. uninstall also drops it from
        // the map, so bundleNamed returns null and getBundles no longer lists it.
        doAnswer(i -> { state.set(Bundle.ACTIVE); return null; }).when(bundle).start();
        doAnswer(i -> { state.set(Bundle.RESOLVED); return null; }).when(bundle).stop();
        doAnswer(i -> { state.set(Bundle.UNINSTALLED); bundles.remove(location); return null; }).when(bundle).uninstall();
        bundles.put(location, bundle);
        return bundle;
    }

    /**
     * Only uuid and name are set; later calls pass a null name and address the profile by uuid
     * alone.
     */
    private static ProfileDto profile(String uuid, String name) {
        ProfileDto dto = new ProfileDto();
        dto.setUuid(uuid);
        dto.setName(name);
        return dto;
    }

    /**
     * Returns the first entry under OSGI-INF/blueprint/ as UTF-8 text; orElseThrow fails the test
     * when the jar has no Blueprint file.
     */
    private String blueprintOf(Bundle bundle) throws Exception {
        try (JarFile jar = new JarFile(new File(new java.net.URI(bundle.getLocation())))) {
            return new String(jar.getInputStream(jar.stream().filter(e -> e.getName().startsWith("OSGI-INF/blueprint/"))
                    .findFirst().orElseThrow()).readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Null here means no bundle with that name is installed, e.g. after an uninstall.
     */
    private Bundle bundleNamed(String name) {
        return bundles.values().stream().filter(b -> name.equals(b.getSymbolicName())).findFirst().orElse(null);
    }

    @Test
    void profileLifecycleWithConnectorAndPermission() throws Exception {
        // Installing one profile yields two bundles, "crm-profile" and "crm-default-route", both
        // looked up below.
        BundleDto installed = profileManager.installProfile(profile("crm-uuid", "crm"));
        profileManager.installProfile(profile("erp-uuid", "erp"));
        assertEquals(BundleStatus.ACTIVE, installed.getStatus());
        assertTrue(blueprintOf(bundleNamed("crm-profile")).contains("<entry key=\"systemName\" value=\"crm\"/>"));
        assertTrue(blueprintOf(bundleNamed("crm-default-route")).contains("direct-vm:profile-crm-enter-point"));

        ConnectorDto connector = new ConnectorDto();
        connector.setSystemUuid("crm-uuid");
        connector.setName("out1");
        connector.setTemplateName("endpoint");
        connector.setConnectorParams(new HashMap<>(Map.of("uri", "log:crm")));
        // The connector bundle is named system, template, then connector: "crm-endpoint-out1".
        connectorManager.installConnector(connector);
        String connectorXml = blueprintOf(bundleNamed("crm-endpoint-out1"));
        // The connector's uri "log:crm" replaces the template default "log:out", while
        // endpointName keeps its default "out"; the XML is the failure message.
        assertTrue(connectorXml.contains("value=\"log:crm\"") && connectorXml.contains("value=\"out\""), connectorXml);

        PermissionDto permission = new PermissionDto();
        permission.setObjectId("crm-uuid");
        permission.setSubjectId("erp-uuid");
        // Object is crm and subject is erp, so by subject erp the permission yields crm, and by
        // object crm it yields erp.
        permissionManager.createPermission(permission);
        assertEquals("crm", profileManager.getPermissionsBySubject("erp-uuid").get(0).getName());
        assertEquals("erp", profileManager.getPermissionsByObject("crm-uuid").get(0).getName());

        // 037's connector MBean stops and starts it by system name and connector name (not the template's)
        LegacyConnectorHelper legacy = new LegacyConnectorHelper();
        // The helper's collaborators are plain fields, assigned directly here.
        legacy.connectorManager = connectorManager;
        legacy.systemService = systemService;
        // The connector is addressed by system name "crm" and connector name "out1", not by the
        // template name "endpoint".
        legacy.stopConnector("crm", "out1");
        assertEquals(Bundle.RESOLVED, bundleNamed("crm-endpoint-out1").getState());
        legacy.startConnector("crm", "out1");
        assertEquals(Bundle.ACTIVE, bundleNamed("crm-endpoint-out1").getState());

        // Stopping the profile also stops its connector bundle; the profile DTO reports the status
        // as the string "RESOLVED".
        assertEquals(BundleStatus.RESOLVED, profileManager.stopProfile(profile("crm-uuid", null)).getStatus());
        assertEquals(Bundle.RESOLVED, bundleNamed("crm-endpoint-out1").getState());
        assertEquals("RESOLVED", profileManager.getProfile(profile("crm-uuid", null)).getStatus());
        assertEquals(BundleStatus.ACTIVE, profileManager.startProfile(profile("crm-uuid", null)).getStatus());

        // Uninstall removes all three crm bundles and the permission naming crm, leaving only the
        // erp profile.
        profileManager.uninstallProfile(profile("crm-uuid", null));
        assertNull(bundleNamed("crm-profile"));
        assertNull(bundleNamed("crm-default-route"));
        assertNull(bundleNamed("crm-endpoint-out1"));
        assertTrue(profileManager.getPermissionsBySubject("erp-uuid").isEmpty());
        List<ProfileDto> left = profileManager.getProfiles();
        assertEquals(1, left.size());
        assertEquals("erp", left.get(0).getName());
    }

    @Test
    void connectorUriWithOptionsKeepsItsBlueprintWellFormed() throws Exception {
        profileManager.installProfile(profile("crm-uuid", "crm"));
        // The "?" and "&" must survive being written into XML; a raw "&" would make the parse
        // below throw.
        String uri = "exec:java?args=--version&workingDir=/tmp";
        ConnectorDto connector = new ConnectorDto();
        connector.setSystemUuid("crm-uuid");
        connector.setName("out1");
        connector.setTemplateName("endpoint");
        connector.setConnectorParams(new HashMap<>(Map.of("uri", uri)));
        connectorManager.installConnector(connector);

        // Parsing fails on malformed XML, and XPath returns the attribute unescaped, so it must
        // equal the original URI exactly.
        Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(blueprintOf(bundleNamed("crm-endpoint-out1")))));
        assertEquals(uri, XPathFactory.newInstance().newXPath().evaluate("//entry[@key='uri']/@value", xml));
    }

    @Test
    void restoreRebuildsLostBundlesAndTheDefaultRoute() throws Exception {
        profileManager.installProfile(profile("crm-uuid", "crm"));
        profileManager.stopProfile(profile("crm-uuid", null));
        // Iterating over a copy is needed because uninstall removes entries from the map being
        // walked.
        for (Bundle bundle : bundles.values().toArray(new Bundle[0])) {
            // Deleting the jar as well forces restore to regenerate each bundle rather than
            // reinstall the old file.
            new File(new java.net.URI(bundle.getLocation())).delete();
            bundle.uninstall();
        }

        profileManager.restore();

        // The profile was stopped before the loss, so it comes back inactive, while the default
        // route is started again; the stored status stays "RESOLVED".
        assertNotEquals(Bundle.ACTIVE, bundleNamed("crm-profile").getState());
        assertEquals(Bundle.ACTIVE, bundleNamed("crm-default-route").getState());
        System system = systemService.getByUuid("crm-uuid");
        assertTrue(system.getDefaultRoute());
        assertEquals("RESOLVED", system.getBundleEntity().getStatus());
    }

    @Test
    void failedInstallLeavesNoSystemRow() throws Exception {
        // Overrides the setUp answer so every bundle install is refused.
        doThrow(new BundleException("refused")).when(context).installBundle(anyString());

        assertThrows(BundleException.class, () -> profileManager.installProfile(profile("crm-uuid", "crm")));
        // The refused install leaves no profile behind in the database.
        assertTrue(profileManager.getProfiles().isEmpty());
    }
}
