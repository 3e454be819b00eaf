/*
 * Read-only view of an install or uninstall outcome: success flag, message, error, object and
 * nested results.
 */
package ru.alrevia.platform.core.artifact.installer.builder;

import java.util.List;

public interface InstallationResult {

    boolean isSuccessful();

    String getMessage();

    Exception getError();

    Object getObject();

    List<InstallationResult> getSubResults();
}
