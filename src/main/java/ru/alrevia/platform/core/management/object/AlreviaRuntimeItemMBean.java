/*
 * Defines the contract for items in a tree of runtime MBeans, where each item has a parent, a map
 * of children, a JMX qualifier and a sub-qualifier written as name=value. Unless an implementation
 * overrides getParentMBean, every item's parent is DEFAULT_PARENT_MBEAN, which acts as the root.
 * The root's sub-qualifier is a fixed domain-and-keys prefix rather than a name=value pair. The
 * export, import and path operations pass this item to MBeanUtils, which does the actual work.
 */
package ru.alrevia.platform.core.management.object;

import java.util.Map;

import ru.alrevia.esb.platform.base.management.core.ManagementCore;
import ru.alrevia.esb.platform.base.management.core.Qualifier;
import ru.alrevia.esb.platform.base.management.core.api.MBeanAnnotated;
import ru.alrevia.esb.platform.base.management.core.api.MBeanExportPolicy;
import ru.alrevia.esb.platform.base.management.core.api.Operation;
import ru.alrevia.esb.platform.base.management.core.api.Parameter;

/**
 * This is parent interface for all alrevia runtime items.
 */
@MBeanAnnotated(policy = MBeanExportPolicy.ANNOTATED_ONLY)
public interface AlreviaRuntimeItemMBean {
    public static final String JMX_SUBPATH_QUALIFIER = "subgroup";

    public static final String JMX_SUBQUALIFIER_AUTO = "@AUTO@";

	/**
	 * Root placeholder for the tree. Every getter except getJMXSubQualifier returns null, and its
	 * setters and child methods do nothing, so children attached to it are never tracked.
	 */
	public static final AlreviaRuntimeItemMBean DEFAULT_PARENT_MBEAN = new AlreviaRuntimeItemMBean() {

		@Override
		public Class<? extends AlreviaRuntimeItemMBean> getMBeanClass() {
			return null;
		}

		@Override
		public String getJMXSubQualifier() {
	        return ManagementCore.DOMAIN
	                .concat(":localNode")
	                .concat("=")
	                .concat("0.0.0.0")
	                .concat(",group=")
	                .concat("runtime")
	                ;
		}

		@Override
		public String getJMXSubQualifierValue() {
	        return null;
		}

    	@Override
		public String getJMXSubQualifierName() {
	        return null;
		}

		@Override
		public Qualifier getJMXQualifier() {
	        return null;
		}

		@Override
		public String getId() {
	        return null;
		}

		@Override
        public AlreviaRuntimeItemMBean getParentMBean() {
	        return null;
        }

		@Override
        public void setParentMBean(AlreviaRuntimeItemMBean mBean) {
        }

		@Override
        public void setParentSubPath(String subPath) {
        }

		@Override
        public void setJMXSubQualifierName(String name) {
        }

		@Override
        public void setJMXSubQualifierValue(String value) {
        }

        @Override
		public Map<String, AlreviaRuntimeItemMBean> getChildMBeans() {
	        return null;
        }

		@Override
        public void addChildMBean(AlreviaRuntimeItemMBean mBean) {
        }

		@Override
        public void removeChildMBean(AlreviaRuntimeItemMBean mBean) {
        }

	};

	Qualifier getJMXQualifier();

    /**
     * Example: name "subgroup" and value "objects" give "subgroup=objects". If either part is
     * null, String.concat throws NullPointerException, so both must be set before this is called.
     */
    default String getJMXSubQualifier() {
        return getJMXSubQualifierName()
                .concat("=")
                .concat(getJMXSubQualifierValue())
                ;
    }

    /**
     * Implementations that keep this default report the root as their parent, so a parent chain
     * ends at DEFAULT_PARENT_MBEAN, whose own getParentMBean returns null.
     */
    default AlreviaRuntimeItemMBean getParentMBean() {
    	return DEFAULT_PARENT_MBEAN;
    }

    void setParentMBean(AlreviaRuntimeItemMBean mBean);

    /**
     * The matching setter is abstract, so an implementation that stores a sub-path must also
     * override this getter, or the stored value is never reported.
     */
    default String getParentSubPath() {
        return "";
    }

    void setParentSubPath(String subPath);

    public Map<String, AlreviaRuntimeItemMBean> getChildMBeans();

    void addChildMBean(AlreviaRuntimeItemMBean mBean);

    public void removeChildMBean(AlreviaRuntimeItemMBean mBean);

	String getJMXSubQualifierName();

	void setJMXSubQualifierName(String subQualifierName);

	String getJMXSubQualifierValue();

	void setJMXSubQualifierValue(String value);

	public String getId();

	Class<? extends AlreviaRuntimeItemMBean> getMBeanClass();

	@Operation(desc = "Exports the configuration to the repository folder", impact = 1)
	default void exportConfiguration(
	        @Parameter(name = "recursive", desc = "Export child folders recursively") boolean recursive,
	        @Parameter(name = "force", desc = "Remove repository entries that have no corresponding mbean") boolean force
	) throws Exception {
		// The recursive and force flags are forwarded unchanged; force asks for repository entries
		// without a matching MBean to be removed.
		MBeanUtils.exportMBean(this, recursive, force);
	}

	@Operation(desc = "Imports the configuration from the repository folder", impact = 1)
	default void importConfiguration(
	        @Parameter(name = "folder", desc = "Name of the child repository folder to import; if empty, all child folders are imported") String folder,
	        @Parameter(name = "recursive", desc = "Import nested child folders recursively") boolean recursive,
	        @Parameter(name = "force", desc = "Remove objects that have no corresponding repository folder") boolean force
	) throws Exception {
		// An empty folder means all child folders are imported; the value is forwarded as given.
		MBeanUtils.importMBean(this, folder, recursive, force);
	}
	

	@Operation(desc = "Transform mBean object name to path", impact = 1)
	default String objectNameToPath() throws Exception {
		// The path is computed by MBeanUtils from this item's place in the tree.
		return MBeanUtils.calculateObjectPath(this);
	}

}
