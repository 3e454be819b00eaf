/*
 * Exposes the same mapper operations for embedded mappers, adding an exported attribute that is
 * always true to flag the object as embedded.
 */
package ru.alrevia.platform.modules.data.datamapper.management;

import ru.alrevia.esb.platform.base.management.core.api.Attribute;
import ru.alrevia.esb.platform.base.management.core.api.MBeanAnnotated;
import ru.alrevia.esb.platform.base.management.core.api.MBeanExportPolicy;

@MBeanAnnotated(policy = MBeanExportPolicy.ANNOTATED_ONLY)
public interface EmbeddedDataMapperMBean extends AbstractDataMapperMBean {
	@Attribute(desc = "The object is embedded (immutable)")
	default boolean isAlreviaEmbedded() {
		return true;
	}
}
