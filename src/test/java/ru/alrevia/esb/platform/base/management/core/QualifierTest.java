package ru.alrevia.esb.platform.base.management.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.management.ObjectName;

import org.junit.jupiter.api.Test;

import ru.alrevia.platform.modules.data.management.DataManagementMBean;

class QualifierTest {

	@Test
	void qualifiersBuildObjectNamesLevelByLevel() throws Exception {
		assertEquals("ru.alrevia.esb:localNode=0.0.0.0,group=runtime", ManagementCore.Q_RUNTIME.getValue());
		Qualifier data = DataManagementMBean.Q_DATA_MANAGEMENT;
		assertEquals("ru.alrevia.esb:localNode=0.0.0.0,group=runtime,category=data-management", data.getValue());
		assertEquals("data-management", new ObjectName(data.getValue()).getKeyProperty("category"));
		assertEquals("module=editor,x=y", new Qualifier("module", "editor").attribute("x", "y").getValue());
	}
}
