package ru.alrevia.platform.integration.applications.exceptions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import ru.alrevia.platform.integration.applications.AlreviaApplication;
import ru.alrevia.platform.integration.applications.AlreviaApplicationRevision.REVISION_STATUS;
import ru.alrevia.platform.integration.applications.descriptor.ApplicationRequirement;

class ApplicationExceptionsTest {

	@Test
	void itemErrorNamesTheProjectAndVersionTheVersionSetsOnIt() {
		ItemException e = new ItemNotFoundException(null, null, "obj:route");
		e.setApplicationName("demo");
		e.setVersionNumber("1.0.0");
		assertEquals("Item [obj:route] not found in [demo]/[1.0.0]", e.getMessage());
		assertTrue(e instanceof ProjectException);
	}

	@Test
	void revisionErrorsTellTheTransitionAndTheMissingRequirements() {
		assertTrue(new RevisionIllegalTransition("demo", "1.0.0", 2, REVISION_STATUS.NEW, REVISION_STATUS.INSTALLED)
				.getMessage().contains("transition not allowed from [NEW] to [INSTALLED]"));
		ApplicationRequirement requirement = new ApplicationRequirement();
		requirement.id = "alrevia-file-internal:res/a.txt";
		requirement.type = AlreviaApplication.ITEM_TYPE.RESOURCE;
		requirement.scope = AlreviaApplication.ITEM_SCOPE.RUNTIME;
		assertTrue(new RevisionRequirementsNotSatisfied("demo", "1.0.0", 1, List.of(requirement)).getMessage()
				.contains("\n\talrevia-file-internal:res/a.txt: RESOURCE / RUNTIME"));
	}
}
