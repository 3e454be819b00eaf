package ru.alrevia.platform.integration.applications.impl.application;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import ru.alrevia.platform.integration.applications.AlreviaApplicationRevision.REVISION_STATUS;
import ru.alrevia.platform.integration.applications.descriptor.ApplicationDescriptor;
import ru.alrevia.platform.integration.applications.exceptions.RevisionIllegalTransition;
import ru.alrevia.platform.integration.applications.exceptions.RevisionNotConfigurable;

class RevisionHelperTest {

    final List<REVISION_STATUS> updates = new ArrayList<>();

    RevisionHelper helper(REVISION_STATUS status, int revision) {
        ApplicationDescriptor descriptor = new ApplicationDescriptor();
        descriptor.name = "demo";
        descriptor.version = "1.0.0";
        return new RevisionHelper(new ApplicationContentImpl(descriptor), new RevisionHelper.RevisionHelperAdapter() {
            public REVISION_STATUS getCurrentStatus() { return status; }
            public void updateStatus(REVISION_STATUS s) { updates.add(s); }
            public int getRevisionNumber() { return revision; }
            public void writeItem(String location, InputStream stream) { }
        });
    }

    @Test
    void refusesTransitionsTheStatusDoesNotAllow() {
        assertThrows(RevisionIllegalTransition.class, () -> helper(REVISION_STATUS.NEW, 1).install());
        assertThrows(RevisionIllegalTransition.class, () -> helper(REVISION_STATUS.INSTALLED, 1).deploy());
        assertThrows(RevisionIllegalTransition.class, () -> helper(REVISION_STATUS.DEPLOYED, 1).uninstall());
        // nothing to configure in a revision without editable items
        assertThrows(RevisionNotConfigurable.class, () -> helper(REVISION_STATUS.NEW, 1).configure());
        assertTrue(updates.isEmpty());
    }
}
