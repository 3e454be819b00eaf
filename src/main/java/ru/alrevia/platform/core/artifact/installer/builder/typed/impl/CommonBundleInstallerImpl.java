/*
 * Collects bundle options through chained builder calls, then hands the actual work to a
 * CommonBundleInstallerHelper. setHelper has to run before install or uninstall: it gives the
 * helper this object as its config, through which the helper can read the flags. Both install and
 * uninstall create a fresh result, let the helper fill it, then attach the artifact, a derived
 * bundle id and the bundle location. clearInstaller returns every option to its default so the
 * instance can be reused with the same helper.
 */
package ru.alrevia.platform.core.artifact.installer.builder.typed.impl;

import ru.alrevia.platform.base.support.CommonUtils;
import ru.alrevia.platform.core.artifact.installer.builder.InstallationResult;
import ru.alrevia.platform.core.artifact.installer.builder.impl.InstallationResultImpl;
import ru.alrevia.platform.core.artifact.installer.builder.typed.CommonBundleInstaller;

/**
 * Типизированный установщик для артефакта типа bundle
 */
public class CommonBundleInstallerImpl extends TypedInstallerImpl
        implements CommonBundleInstaller, CommonBundleInstallerHelperConfig {

    protected CommonBundleInstallerHelper bundleInstallerHelper = null;

    protected boolean startBundle = false;
    protected boolean startBundleOnly = false;
    protected boolean stopBundle = false;
    protected boolean stopBundleOnly = false;
    /**
     * -1 means no start level was chosen; startLevel(int) only ever replaces it with a positive
     * value.
     */
    protected int startLevel = -1;

    protected boolean update = false;
    protected String symbolicNameToUpdate = null;
    protected String version = null;
    protected boolean updateOnly = false;
    protected boolean refresh = false;
    protected boolean rawUpdate = false;

    protected boolean installOnlyIfMissing = false;
    protected boolean forceInstall = false;


    @Override
    public void clearInstaller() {
        // Base fields are reset first; neither helper field is touched, so a reused installer
        // keeps working.
        super.clearInstaller();

        startBundle = false;
        startBundleOnly = false;
        stopBundle = false;
        stopBundleOnly = false;
        startLevel = -1;

        update = false;
        symbolicNameToUpdate = null;
        version = null;
        updateOnly = false;
        refresh = false;
        rawUpdate = false;

        installOnlyIfMissing = false;
        forceInstall = false;

    }

    @Override
    public InstallationResult install() {
        InstallationResultImpl result = InstallationResultImpl.create();

        if (bundleInstallerHelper == null) {
            result.failed("HELPER NOT FOUND");
        } else {
            // The helper's return value is not used; the outcome has to be recorded in the result
            // object passed in, which is what gets returned.
            bundleInstallerHelper.install(result);
        }

        // These properties are added whether the install succeeded, failed or had no helper, so
        // every result names its bundle.
        return result.property("artifact", artifact)
                .property("bundleId", getBundleId())
                .property("bundleLocation", getBundleLocation());
    }

    @Override
    public InstallationResult uninstall() {
        InstallationResultImpl result = InstallationResultImpl.create();

        if (bundleInstallerHelper == null) {
            result.failed("HELPER NOT FOUND");
        } else {
            bundleInstallerHelper.uninstall(result);
        }
        // Same reporting as install: properties are attached even when no helper was set.
        return result.property("artifact", artifact)
                .property("bundleId", getBundleId())
                .property("bundleLocation", getBundleLocation());
    }

    @Override
    public void setHelper(TypedInstallerHelperImpl helper) {
        super.setHelper(helper);
        // this.helper is the parameter just stored by super.setHelper; only a
        // CommonBundleInstallerHelper is wired up and given this object as config, otherwise
        // bundleInstallerHelper keeps its previous value.
        if (this.helper instanceof CommonBundleInstallerHelper) {
            bundleInstallerHelper = (CommonBundleInstallerHelper) helper;
            bundleInstallerHelper.setConfig(this);
        }
    }

    /**
     * Needs a non-null artifact, which getBundleLocation checks first; subclasses put a scheme in
     * front, so a location L becomes "wrap:" + L in JarInstallerImpl.
     */
    protected String getArtifactLocation() {
        return artifact.getLocation();
    }

    @Override
    public CommonBundleInstaller start() {
        // Start and stop exclude each other: stopOnly().start() ends with stopBundle and
        // stopBundleOnly false and only startBundle true.
        stop(false);
        stopBundleOnly = false;
        return start(true);
    }

    @Override
    public CommonBundleInstaller startOnly() {
        start();
        // Set after start() because start() itself leaves startBundleOnly alone; stop() is what
        // clears it.
        startBundleOnly = true;
        return this;
    }

    @Override
    public CommonBundleInstaller start(boolean value) {
        startBundle = value;
        return this;
    }

    @Override
    public CommonBundleInstaller stop() {
        start(false);
        startBundleOnly = false;
        return stop(true);
    }

    @Override
    public CommonBundleInstaller stopOnly() {
        stop();
        stopBundleOnly = true;
        return this;
    }

    @Override
    public CommonBundleInstaller stop(boolean value) {
        stopBundle = value;
        return this;
    }

    @Override
    public CommonBundleInstaller startLevel(int startLevel) {
        // Zero and negative values are ignored, so startLevel(0) after startLevel(5) keeps 5.
        if (startLevel > 0) {
            this.startLevel = startLevel;
        }
        return this;
    }

    @Override
    public CommonBundleInstaller installOnlyIfMissing() {
        installOnlyIfMissing = true;
        return this;
    }

    @Override
    public CommonBundleInstaller forceInstall() {
        forceInstall = true;
        return this;
    }

    @Override
    public CommonBundleInstaller update() {
        return update(null, null);
    }

    @Override
    public CommonBundleInstaller update(String symbolicName) {
        return update(symbolicName, null);
    }

    @Override
    public CommonBundleInstaller update(String symbolicName, String version) {
        // Each call overwrites both values, so update("x") after update("x", "2.0") drops the
        // version.
        symbolicNameToUpdate = symbolicName;
        this.version = version;
        update = true;
        return this;
    }

    @Override
    public CommonBundleInstaller updateOnly() {
        updateOnly = true;
        return this;
    }

    @Override
    public CommonBundleInstaller refresh() {
        refresh = true;
        return this;
    }

    @Override
    public CommonBundleInstaller rawUpdate() {
        // Also turns on update, but keeps any earlier symbolic name and version.
        rawUpdate = true;
        update = true;
        return this;
    }

    @Override
    public boolean isInstallOnlyIfMissing() {
        return installOnlyIfMissing;
    }

    @Override
    public boolean isForceInstall() {
        return forceInstall;
    }

    @Override
    public boolean isStartBundle() {
        return startBundle;
    }

    @Override
    public boolean isStartBundleOnly() {
        return startBundleOnly;
    }

    @Override
    public boolean isStopBundle() {
        return stopBundle;
    }

    @Override
    public boolean isStopBundleOnly() {
        return stopBundleOnly;
    }

    @Override
    public int getStartLevel() {
        return startLevel;
    }

    @Override
    public boolean isUpdate() {
        return update;
    }

    @Override
    public String getSymbolicNameToUpdate() {
        return symbolicNameToUpdate;
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public boolean isUpdateOnly() {
        return updateOnly;
    }

    @Override
    public boolean isRefresh() {
        return refresh;
    }

    @Override
    public boolean isRawUpdate() {
        return rawUpdate;
    }

    @Override
    public String getBundleLocation() {
        // Order: a valid sourceLocation, then the artifact location with any subclass prefix, and
        // null when neither exists.
        if (CommonUtils.isValid(sourceLocation)) {
            return sourceLocation;
        }
        if (artifact != null) {
            return getArtifactLocation();
        }
        return null;
    }

    @Override
    public String getBundleId() {
        // Built by appending to an empty string; with no matching name and no artifact the empty
        // string is returned.
        String bundleId = "";
        if (CommonUtils.isValid(bundleName)) {
            bundleId += bundleName;
        } else if (CommonUtils.isValid(symbolicNameToUpdate)) {
            bundleId += symbolicNameToUpdate;
            if (CommonUtils.isValid(version)) {
                // Joined with no separator: "org.demo.svc" and "1.2.0" give "org.demo.svc1.2.0".
                bundleId += version;
            }
        } else if (artifact != null) {
            // Otherwise the artifact's Bundle-SymbolicName property is used when present and
            // valid.
            Object tmp = artifact.getArtifact().getProperties().get("Bundle-SymbolicName");
            if (tmp != null && CommonUtils.isValid(tmp.toString())) {
                bundleId += tmp.toString();
            }
        }
        // For example group "org.demo" and artifact "core" give "org.demo.core".
        if (! CommonUtils.isValid(bundleId) && artifact != null) {
            // это значит по какой-то причине не смогли идентифицировать bundle в платформе, используем внешнее имя артефакта
            bundleId += artifact.getArtifact().getCoordinates().getGroupId() + "." +
                    artifact.getArtifact().getCoordinates().getArtifactId();
        }
        return bundleId;
    }
}
