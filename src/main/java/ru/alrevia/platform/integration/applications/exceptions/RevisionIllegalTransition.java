/*
 * Revision exception that records a refused status change between two REVISION_STATUS values.
 */
package ru.alrevia.platform.integration.applications.exceptions;

import ru.alrevia.platform.integration.applications.AlreviaApplicationRevision.REVISION_STATUS;

public class RevisionIllegalTransition extends RevisionException {
    private static final long serialVersionUID = 1;
    protected REVISION_STATUS fromStatus;
    protected REVISION_STATUS toStatus;

    public RevisionIllegalTransition(String applicationName, String versionNumber, int revisionNumber, REVISION_STATUS fromStatus, REVISION_STATUS toStatus) {
        super(applicationName, versionNumber, revisionNumber);
        this.fromStatus = fromStatus;
        this.toStatus = toStatus;
    }

    @Override
    protected String getMessageInfo() {
        // The status enum names take the place of the info text in the parent template, giving
        // "Application revision transition not allowed from [A] to [B]: [app]/[ver]:[n]".
        return String.format("transition not allowed from [%s] to [%s]",
                fromStatus.name(), toStatus.name());
    }
}
