/*
 * Read-only view of the install options; CommonBundleInstallerImpl implements it and hands itself
 * to CommonBundleInstallerHelper.setConfig, so the helper can read the chosen flags.
 */
package ru.alrevia.platform.core.artifact.installer.builder.typed.impl;

public interface CommonBundleInstallerHelperConfig {

    boolean isInstallOnlyIfMissing();

    boolean isForceInstall();

    String getBundleLocation();

    boolean isRawUpdate();

    boolean isRefresh();

    boolean isUpdateOnly();

    String getVersion();

    String getSymbolicNameToUpdate();

    boolean isUpdate();

    int getStartLevel();

    boolean isStartBundle();

    boolean isStartBundleOnly();

    boolean isStopBundle();

    boolean isStopBundleOnly();

    String getBundleId();

}
