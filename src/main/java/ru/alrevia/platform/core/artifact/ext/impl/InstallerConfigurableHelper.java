package ru.alrevia.platform.core.artifact.ext.impl;

import ru.alrevia.platform.core.artifact.installer.builder.impl.InstallationResultImpl;

/**
 * Helper that does the work of an extended typed installer, reading its settings from a config of
 * type C.
 */
public interface InstallerConfigurableHelper<C> {

    Class<C> getConfigClass();

    void setConfig(C config);

    InstallationResultImpl install(InstallationResultImpl installationResult);

    InstallationResultImpl uninstall(InstallationResultImpl installationResult);
}
