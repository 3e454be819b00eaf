/*
 * Declares the management contract for the XSLT editor module and the JMX naming constants for it.
 * Its single operation takes stylesheet text, test XML and an optional resource location, and
 * returns the transformed output as a string.
 */
package ru.alrevia.platform.modules.xslt.editor.management;

import javax.xml.transform.TransformerException;

import ru.alrevia.esb.platform.base.management.core.Qualifier;
import ru.alrevia.esb.platform.base.management.core.api.MBeanAnnotated;
import ru.alrevia.esb.platform.base.management.core.api.MBeanExportPolicy;
import ru.alrevia.esb.platform.base.management.core.api.Operation;
import ru.alrevia.esb.platform.base.management.core.api.Parameter;

/**
 * Under the ANNOTATED_ONLY policy, the export is driven by the annotations on the operation and
 * its parameters.
 */
@MBeanAnnotated(policy = MBeanExportPolicy.ANNOTATED_ONLY)
public interface MainMBean {
	
	String MODULE_JMX_DOMAIN = "ru.alrevia.xslt.editor";
	
	String MAIN_MODULE_KEY = "module";
	String MAIN_MODULE_KEY_VALUE = "editor";
	
	Qualifier Q_MAIN_MODULE = new Qualifier(MAIN_MODULE_KEY, MAIN_MODULE_KEY_VALUE);
	
	/**
	 * Builds "ru.alrevia.xslt.editor:module=editor", the same object name that the
	 * implementation's component registers under.
	 */
	String Q_MAIN_MODULE_S = MODULE_JMX_DOMAIN + ":" + MAIN_MODULE_KEY + "=" + MAIN_MODULE_KEY_VALUE;

	
	@Operation(desc = "Runs test data through XSLT and returns its result")
	public String xslt(
			@Parameter(name = "XSLT", desc = "XSLT data") String xslt,
			@Parameter(name = "Test", desc = "Test data") String test,
			@Parameter(name = "Location", desc = "Location (alrevia-resource:// URL) of the XSLT resource") String location
			) throws TransformerException;

}
