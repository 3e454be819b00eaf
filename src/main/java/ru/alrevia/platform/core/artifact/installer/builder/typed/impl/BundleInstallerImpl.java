package ru.alrevia.platform.core.artifact.installer.builder.typed.impl;

import ru.alrevia.platform.core.artifact.installer.builder.typed.BundleInstaller;

/**
 * Типизированный установщик для платформенного артефакта
 */
public class BundleInstallerImpl extends CommonBundleInstallerImpl implements BundleInstaller {
}
