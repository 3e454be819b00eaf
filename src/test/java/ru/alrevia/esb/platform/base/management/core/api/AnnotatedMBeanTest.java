/*
 * Checks how AnnotatedMBean builds JMX metadata from an MBean interface. Under the ANNOTATED_ONLY
 * policy, only members carrying Attribute or Operation are exported. Their descriptions, impact
 * and parameter names come from the annotations. Calls to members that were left out fail in the
 * same way as calls to names that do not exist. A second test checks that the policy is found
 * through an extended interface on the local node MBean.
 */
package ru.alrevia.esb.platform.base.management.core.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;

import javax.management.AttributeNotFoundException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.NotCompliantMBeanException;
import javax.management.ReflectionException;

import org.junit.jupiter.api.Test;

import ru.alrevia.esb.platform.core.management.node.impl.LocalNodeMBeanImpl;

class AnnotatedMBeanTest {

	@MBeanAnnotated(policy = MBeanExportPolicy.ANNOTATED_ONLY)
	public interface ShownMBean {
		@Attribute(desc = "Shown value")
		String getShown();

		String getHidden();

		@Operation(desc = "Adds", impact = MBeanOperationInfo.ACTION)
		int add(@Parameter(name = "left", desc = "Left term") int a, @Parameter(name = "right") int b);

		void internal();
	}

	/**
	 * Adds nothing of its own, and Shown implements this interface rather than ShownMBean, so the
	 * ShownMBean members reach Shown only through this extension.
	 */
	public interface EnrichedMBean extends ShownMBean {
	}

	public static class Shown extends AnnotatedMBean<ShownMBean> implements EnrichedMBean {
		public Shown(Class<ShownMBean> type) throws NotCompliantMBeanException {
			super(type);
		}
		public String getShown() { return "s"; }
		public String getHidden() { return "h"; }
		public int add(int a, int b) { return a + b; }
		public void internal() { }
	}

	@Test
	void annotatedOnlyExportsAnnotatedMembersWithTheirTexts() throws Exception {
		Shown mbean = new Shown(ShownMBean.class);
		MBeanInfo info = mbean.getMBeanInfo();
		// getHidden carries no Attribute annotation, so only Shown is listed, named without its
		// get prefix.
		assertEquals(1, info.getAttributes().length);
		assertEquals("Shown", info.getAttributes()[0].getName());
		assertEquals("Shown value", info.getAttributes()[0].getDescription());
		assertEquals(1, info.getOperations().length);
		MBeanOperationInfo add = info.getOperations()[0];
		assertEquals("Adds", add.getDescription());
		assertEquals(MBeanOperationInfo.ACTION, add.getImpact());
		assertArrayEquals(new String[] {"left", "right"}, Arrays.stream(add.getSignature()).map(MBeanParameterInfo::getName).toArray());
		assertEquals("Left term", add.getSignature()[0].getDescription());

		assertEquals(5, mbean.invoke("add", new Object[] {2, 3}, new String[] {"int", "int"}));
		// Members left out are refused like missing ones: the plain getter is no attribute, and
		// the unannotated operation fails with the same exception as a name that does not exist.
		assertThrows(AttributeNotFoundException.class, () -> mbean.getAttribute("Hidden"));
		assertThrows(ReflectionException.class, () -> mbean.invoke("internal", null, null));
		assertThrows(ReflectionException.class, () -> mbean.invoke("nothing", null, null));
	}

	@Test
	void policyIsFoundOnExtendedInterfacesAndNodeHidesItsProvider() throws Exception {
		// LocalNodeMBean carries ANNOTATED_ONLY: getDataProvider() of NodeDataProviderAware is not exported
		LocalNodeMBeanImpl node = new LocalNodeMBeanImpl();
		assertEquals(MBeanExportPolicy.ANNOTATED_ONLY, node.getExportPolicy());
		// Ten is the count of attributes the node exports, and DataProvider is not among them.
		assertEquals(10, node.getMBeanInfo().getAttributes().length);
		assertThrows(AttributeNotFoundException.class, () -> node.getAttribute("DataProvider"));
	}
}
