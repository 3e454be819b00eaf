/*
 * Turns a system name, type and version into an installed OSGi bundle, and later finds that bundle
 * again only by its location. install is the single path that writes jars. Start, stop, status
 * check and the final step of restore all go through getBundle, so they fail with
 * FileNotFoundException when the dto's location is not installed. Each change returns a fresh
 * BundleDto built by toDto, and the dto passed in is never updated. Profile bundles also require
 * the System row to be stored under that name beforehand.
 */
package ru.alrevia.esb.system.management.bundle.manager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Version;

import com.google.gson.JsonObject;

import ru.alrevia.esb.system.jpa.SystemService;
import ru.alrevia.esb.system.management.bundle.jpa.dto.BundleDto;
import ru.alrevia.esb.system.management.bundle.jpa.dto.BundleStatus;
import ru.alrevia.platform.base.objects.AlreviaObject;

/**
 * Fills a Blueprint template with the parameters (${name} placeholders, systemName always
 * among them), packs it as OSGI-INF/blueprint/&lt;file&gt; into a bundle jar
 * &lt;bundleDir&gt;/&lt;name&gt;-&lt;version&gt;.jar and installs it from there. The bundle's symbolic
 * name is systemName-type for the platform's templates and systemName-templateName for connector
 * templates (026 passes templateName-connectorName there, one bundle per connector); its location is
 * the jar's file URL, kept as the BundleDto's bundleUrl. A profile bundle declares the system's
 * alrevia.runtime.profile object in its manifest (see declareProfile).
 */
public class BundleManagerImpl implements BundleManager {

    /**
     * The platform's own templates live at templates/<type>.xml on this class's class loader.
     */
    private static final String TEMPLATES = "templates/";

    private BundleContext bundleContext;
    private SystemService systemService;
    /**
     * System here is java.lang.System, which is why declareProfile names the entity in full. The
     * default is karaf.data, or "data" when that property is unset, followed by alrevia/bundles;
     * setBundleDir replaces it.
     */
    private File bundleDir = new File(System.getProperty("karaf.data", "data"), "alrevia/bundles");

    @Override
    public BundleDto installBundle(String systemName, String type, String version) throws Exception {
        // A missing template throws before any jar is written.
        URL templateUrl = BundleManagerImpl.class.getClassLoader().getResource(TEMPLATES + type + ".xml");
        if (templateUrl == null) {
            throw new FileNotFoundException("No template for bundle type " + type);
        }
        // For systemName "crm" and type "profile", the symbolic name is crm-profile, the blueprint
        // entry is profile.xml and the only parameter is systemName=crm.
        return install(systemName + "-" + type, type + ".xml", type, version, templateUrl, params(systemName, null));
    }

    @Override
    public BundleDto installAndStartBundle(String systemName, String type, String version) throws Exception {
        // The returned dto reflects the state after start, not the state after install.
        return startBundle(installBundle(systemName, type, version));
    }

    @Override
    public BundleDto installBundle(String systemName, String templateName, String templateFileName, String type, String version,
            URL templateUrl, Map<String, String> params) throws Exception {
        // The caller's params take precedence, because systemName is added only when it is absent.
        return install(systemName + "-" + templateName, templateFileName, type, version, templateUrl, params(systemName, params));
    }

    @Override
    public BundleDto installAndStartBundle(String systemName, String templateName, String templateFileName, String type, String version,
            URL templateUrl, Map<String, String> params) throws Exception {
        return startBundle(installBundle(systemName, templateName, templateFileName, type, version, templateUrl, params));
    }

    @Override
    public BundleDto startBundle(BundleDto bundleDto) throws Exception {
        Bundle bundle = getBundle(bundleDto);
        // Throws FileNotFoundException through getBundle when the dto's location is not installed.
        bundle.start();
        return toDto(bundle, bundleDto.getType());
    }

    @Override
    public BundleDto stopBundle(BundleDto bundleDto) throws Exception {
        Bundle bundle = getBundle(bundleDto);
        bundle.stop();
        return toDto(bundle, bundleDto.getType());
    }

    @Override
    public void uninstallBundle(String systemName, String type, String version) throws Exception {
        // Covers only bundles named systemName-type. Connector bundles, named after the template,
        // must be removed through uninstallBundleByName.
        uninstallBundleByName(systemName + "-" + type, type, version);
    }

    /**
     * Uninstalls the bundle with this symbolic name and version and deletes its jar; nothing
     * happens when there is none.
     */
    @Override
    public void uninstallBundleByName(String name, String type, String version) throws Exception {
        // Parsed the same way as Bundle-Version in install, so "1.0" matches a bundle whose
        // version is 1.0.0. Every installed bundle with that name and version is removed, not only
        // the first.
        Version v = Version.parseVersion(version);
        for (Bundle bundle : bundleContext.getBundles()) {
            if (name.equals(bundle.getSymbolicName()) && v.equals(bundle.getVersion())) {
                String location = bundle.getLocation();
                bundle.uninstall();
                // Only file: locations, the kind install creates, have a jar deleted; other
                // locations leave files alone.
                if (location.startsWith("file:")) {
                    new File(URI.create(location)).delete();
                }
            }
        }
    }

    @Override
    public void restore(BundleDto bundleDto) throws Exception {
        if (bundleDto == null || bundleDto.getBundleUrl() == null) {
            throw new FileNotFoundException("No bundle recorded");
        }
        // Reinstalls from the same location only when no bundle has it, so a restore with the
        // bundle still installed only adjusts its state.
        if (bundleContext.getBundle(bundleDto.getBundleUrl()) == null) {
            File file = new File(URI.create(bundleDto.getBundleUrl()));
            if (!file.isFile()) {
                throw new FileNotFoundException(file.getPath());
            }
            bundleContext.installBundle(bundleDto.getBundleUrl());
        }
        checkCurrentBundleStatus(bundleDto);
    }

    /**
     * Starts or stops the bundle so that it is active exactly when the recorded status is ACTIVE.
     */
    @Override
    public void checkCurrentBundleStatus(BundleDto bundleDto) throws Exception {
        // STARTING counts as not active, so a recorded ACTIVE calls start again. A recorded
        // RESOLVED with an ACTIVE bundle calls stop.
        Bundle bundle = getBundle(bundleDto);
        boolean active = bundle.getState() == Bundle.ACTIVE;
        if (bundleDto.getStatus() == BundleStatus.ACTIVE && !active) {
            bundle.start();
        } else if (bundleDto.getStatus() != BundleStatus.ACTIVE && active) {
            bundle.stop();
        }
    }

    /**
     * Works on a copy, so the caller's map is never changed.
     */
    private Map<String, String> params(String systemName, Map<String, String> params) {
        Map<String, String> all = new HashMap<>();
        if (params != null) all.putAll(params);
        all.putIfAbsent("systemName", systemName);
        return all;
    }

    /**
     * & is replaced first so that the entities added afterwards are not escaped twice. "--"
     * becomes "-&#45;", so a value cannot close an XML comment in the template. For example, a<b
     * gives a&lt;b.
     */
    private static String xmlEscape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;").replace("--", "-&#45;");
    }

    private BundleDto install(String name, String fileName, String type, String version, URL templateUrl, Map<String, String> params)
            throws Exception {
        String text;
        try (InputStream in = templateUrl.openStream()) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Each ${key} is replaced literally; placeholders with no parameter stay as they are, and
        // a null value becomes empty text.
        for (Map.Entry<String, String> param : params.entrySet()) {
            text = text.replace("${" + param.getKey() + "}", param.getValue() == null ? "" : xmlEscape(param.getValue()));
        }
        Manifest manifest = new Manifest();
        Attributes main = manifest.getMainAttributes();
        main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        main.putValue("Bundle-ManifestVersion", "2");
        main.putValue("Bundle-SymbolicName", name);
        // Normalised, so "2.1" becomes 2.1.0. An invalid version throws IllegalArgumentException
        // before anything is written.
        main.putValue("Bundle-Version", Version.parseVersion(version).toString());
        main.putValue("Bundle-Name", name + " (" + type + ")");
        // The generated bundle declares no imports, so the classes the blueprint names are
        // resolved from any exported package at runtime.
        main.putValue("DynamicImport-Package", "*");
        if ("profile".equals(type)) {
            // Throws NoResultException when no system has that name, so a profile bundle cannot be
            // built before its system is stored.
            declareProfile(main, systemService.getByName(params.get("systemName")));
        }
        // The jar is built in memory first, so the file is written only once the manifest and the
        // entry are complete.
        ByteArrayOutputStream jar = new ByteArrayOutputStream();
        try (JarOutputStream out = new JarOutputStream(jar, manifest)) {
            out.putNextEntry(new JarEntry("OSGI-INF/blueprint/" + fileName));
            out.write(text.getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        bundleDir.mkdirs();
        // Uses the raw version string, so crm-profile with version 1.0 is written to
        // crm-profile-1.0.jar while the manifest says 1.0.0. Installing the same name and version
        // again overwrites the same file.
        File file = new File(bundleDir, name + "-" + version + ".jar");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jar.toByteArray());
        }
        String location = file.toURI().toString();
        // An existing bundle at this location is updated from the new jar and keeps its identity
        // in the framework; otherwise a new bundle is installed from the file URL.
        Bundle bundle = bundleContext.getBundle(location);
        if (bundle == null) {
            bundle = bundleContext.installBundle(location);
        } else {
            try (InputStream in = new FileInputStream(file)) {
                bundle.update(in);
            }
        }
        return toDto(bundle, type);
    }

    /**
     * The headers the object registry (032) reads: the object id is the system's UUID, its display
     * name the system's name, its configuration the profile's fields as JSON (Base64).
     */
    private void declareProfile(Attributes main, ru.alrevia.esb.system.jpa.entity.System system) {
        JsonObject configuration = new JsonObject();
        configuration.addProperty("uuid", system.getUuid());
        configuration.addProperty("name", system.getName());
        configuration.addProperty("description", system.getDescription());
        configuration.addProperty("version", system.getVersion());
        main.putValue(AlreviaObject.HEADERS.GENERATED_OBJECTS, system.getUuid() + ":" + AlreviaObject.OBJECT_TYPES.PROFILE);
        main.putValue(AlreviaObject.HEADERS.GENERATED_OBJECTS_CONFIG,
                Base64.getEncoder().encodeToString(configuration.toString().getBytes(StandardCharsets.UTF_8)));
        // The capability namespace is the profile object type, carrying objectId and displayName
        // attributes taken from the system.
        main.putValue("Provide-Capability", AlreviaObject.OBJECT_TYPES.PROFILE + ";objectId=\"" + system.getUuid() + "\";displayName=\""
                + system.getName() + "\"");
    }

    private Bundle getBundle(BundleDto bundleDto) throws IOException {
        // A null location is treated the same as a bundle that is not installed.
        Bundle bundle = bundleDto.getBundleUrl() == null ? null : bundleContext.getBundle(bundleDto.getBundleUrl());
        if (bundle == null) {
            throw new FileNotFoundException("Bundle " + bundleDto.getBundleName() + " is not installed");
        }
        return bundle;
    }

    private BundleDto toDto(Bundle bundle, String type) {
        BundleDto dto = new BundleDto(bundle.getSymbolicName(), status(bundle.getState()));
        dto.setBundleUrl(bundle.getLocation());
        dto.setType(type);
        dto.setVersion(bundle.getVersion().toString());
        return dto;
    }

    /**
     * Bundle.INSTALLED and any state not listed map to INSTALLED; UNINSTALLED maps to UNINSTALL.
     */
    private static BundleStatus status(int state) {
        switch (state) {
            case Bundle.RESOLVED: return BundleStatus.RESOLVED;
            case Bundle.STARTING: return BundleStatus.STARTING;
            case Bundle.STOPPING: return BundleStatus.STOPPING;
            case Bundle.ACTIVE: return BundleStatus.ACTIVE;
            case Bundle.UNINSTALLED: return BundleStatus.UNINSTALL;
            default: return BundleStatus.INSTALLED;
        }
    }

    /**
     * Must be set before any method runs, because every bundle lookup and install goes through it.
     */
    public void setBundleContext(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    /**
     * Used only to look up the system for profile bundles.
     */
    public void setSystemService(SystemService systemService) {
        this.systemService = systemService;
    }

    public void setBundleDir(String bundleDir) {
        this.bundleDir = new File(bundleDir);
    }
}
