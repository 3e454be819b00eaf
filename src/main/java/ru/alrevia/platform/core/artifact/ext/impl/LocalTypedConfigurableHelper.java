/*
 * Local helper base that keeps the config given by its installer, cast through getConfigClass(); a
 * non-null config of another type throws ClassCastException.
 */
package ru.alrevia.platform.core.artifact.ext.impl;

import ru.alrevia.platform.core.artifact.installer.builder.typed.impl.TypedInstallerHelperImpl;

public abstract class LocalTypedConfigurableHelper<C> extends TypedInstallerHelperImpl implements InstallerConfigurableHelper<C> {

    protected C config;

    @Override
    public void setConfig(C config) {
        this.config = getConfigClass().cast(config);
    }
}
