package ru.alrevia.platform.core.artifact.ext.binary;

import ru.alrevia.platform.core.artifact.installer.builder.typed.CommonBundleInstaller;

/**
 * Installs a binary artifact of no known type as a bundle from its location.
 */
public interface UntypedBinaryInstaller extends CommonBundleInstaller {
}
