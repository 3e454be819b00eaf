/*
 * Contract for the object that carries out installs and uninstalls: setConfig supplies the
 * options, and each call records its outcome in the given result.
 */
package ru.alrevia.platform.core.artifact.installer.builder.typed.impl;

import ru.alrevia.platform.core.artifact.installer.builder.impl.InstallationResultImpl;

public interface CommonBundleInstallerHelper {

    void setConfig(CommonBundleInstallerHelperConfig config);

    InstallationResultImpl install(InstallationResultImpl result);

    InstallationResultImpl uninstall(InstallationResultImpl result);
}
