/*
 * Revision exception that lists the requirements a revision does not meet.
 */
package ru.alrevia.platform.integration.applications.exceptions;

import java.util.List;

import ru.alrevia.platform.integration.applications.descriptor.ApplicationRequirement;

public class RevisionRequirementsNotSatisfied extends RevisionException {
    private static final long serialVersionUID = 1;
    protected List<ApplicationRequirement> requirements;

    public RevisionRequirementsNotSatisfied(String applicationName, String versionNumber, int revisionNumber, List<ApplicationRequirement> requirements) {
        super(applicationName, versionNumber, revisionNumber);
        this.requirements = requirements;
    }

    @Override
    protected String getMessageInfo() {
        // Each requirement adds a new tab-indented line of "id: TYPE / SCOPE", and one final
        // newline is added at the end. With an empty list, only the header and the newline remain.
        // The parent template then appends ": [app]/[ver]:[n]" on the line after the list.
        String data = "requirements not satisfied:";
        for (ApplicationRequirement req :
                this.requirements) {
            data = data.concat("\n\t").concat(req.getId())
                    .concat(": ").concat(req.getType().name())
                    .concat(" / ").concat(req.getScope().name());
        }
        return data.concat("\n");
    }
}
