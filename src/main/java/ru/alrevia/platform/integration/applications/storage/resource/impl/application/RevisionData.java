/*
 * Status metadata for a revision, built from the revision number in string form.
 */
package ru.alrevia.platform.integration.applications.storage.resource.impl.application;

import ru.alrevia.platform.integration.applications.AlreviaApplicationRevision;

public class RevisionData {
    public RevisionData(String revisionNumberString) {
        // A non-numeric string throws NumberFormatException.
        this.revisionNumber = Integer.parseInt(revisionNumberString);
    }

    int revisionNumber;
    AlreviaApplicationRevision.REVISION_STATUS status;

    public AlreviaApplicationRevision.REVISION_STATUS getStatus() {
        // A status that was never set reads as NEW.
        if (this.status == null) return AlreviaApplicationRevision.REVISION_STATUS.NEW;
        return this.status;
    }
}
