/*
 * Binds UntypedBinaryInstaller to the common bundle installer implementation and adds no behaviour
 * of its own.
 */
package ru.alrevia.platform.core.artifact.ext.binary;

import ru.alrevia.platform.core.artifact.installer.builder.typed.impl.CommonBundleInstallerImpl;

public class UntypedBinaryInstallerImpl extends CommonBundleInstallerImpl implements UntypedBinaryInstaller {
}
