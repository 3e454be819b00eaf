/*
 * Exposes profile management as a singleton MBean container registered under the id "profiles".
 * Creating, starting, stopping and uninstalling a profile are handed directly to the profile
 * helper inside the injected Helpers service. Reading a profile's configuration is done here
 * against the object service. The Helpers reference is mandatory, so the component activates only
 * once one is bound.
 */
package ru.alrevia.platform.core.management.profile.impl;

import javax.management.NotCompliantMBeanException;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.CollectionType;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.osgi.service.component.annotations.ReferencePolicyOption;
import org.osgi.service.component.annotations.ServiceScope;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.esb.platform.core.management.profile.helper.Helpers;
import ru.alrevia.platform.base.objects.AlreviaObject;
import ru.alrevia.platform.core.management.object.ContainerMBean;
import ru.alrevia.platform.core.management.object.factory.AbstractObjectContainerMBean;
import ru.alrevia.platform.core.management.profile.ProfilesMBean;

@Component(service = ProfilesMBeanImpl.class, scope = ServiceScope.SINGLETON, immediate = true)
@ContainerMBean(id = "profiles", subQualifierValue = "profiles")
public class ProfilesMBeanImpl extends AbstractObjectContainerMBean<ProfilesMBean> implements ProfilesMBean {
    private final static Logger log = LoggerFactory.getLogger(ProfilesMBeanImpl.class);

	/**
	 * Set in activate from the component context and null before activation.
	 */
	protected BundleContext bundleContext;

    /**
     * Dynamic greedy reference: the runtime may swap in a better-ranked Helpers while the
     * component stays active, so the field is volatile and each method reads the current instance.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY, service = Helpers.class, collectionType = CollectionType.SERVICE, policy = ReferencePolicy.DYNAMIC, policyOption = ReferencePolicyOption.GREEDY)
    volatile Helpers helpers;

	public ProfilesMBeanImpl() throws NotCompliantMBeanException {
		// The base container receives ProfilesMBean as the management interface, and a compliance
		// failure there surfaces as NotCompliantMBeanException from this constructor.
		super(ProfilesMBean.class);
	}

	@Activate
	public void activate(ComponentContext componentContext) {
		this.bundleContext = componentContext.getBundleContext();
	}

	@Deactivate
	public void deactivate() {
	}

	@Override
	public void createProfile(String id, String name, String description) throws Exception {
        // Pure delegation with no catch, so whatever the helper throws reaches the JMX caller
        // unchanged.
        helpers.profileHelper.createProfile(id, name, description);
	}

	@Override
	public String getProfileConfig(String idOrName) throws Exception {
	    // Looks the object up by id or name (its display name) among objects of type
	    // "alrevia.runtime.profile" and returns its stored configuration text.
	    AlreviaObject profile = helpers.alreviaObjectService.findObject(idOrName, TYPE_PROFILE);
	    // Runs only when the direct lookup finds nothing. It scans every object and takes the
	    // first one whose type matches and whose display name equals the argument exactly, so with
	    // duplicate display names the stream's encounter order decides.
	    if (profile == null) {
	        profile = helpers.alreviaObjectService.getObjects().stream()
	                .filter(object -> TYPE_PROFILE.equals(object.getType()) && idOrName.equals(object.getDisplayName()))
	                .findFirst().orElse(null);
	    }
	    // Neither lookup matched, so the caller gets an IllegalArgumentException naming the
	    // argument rather than a null configuration.
	    if (profile == null) {
	        throw new IllegalArgumentException("Profile not found: " + idOrName);
	    }
	    return profile.getConfiguration();
	}

	@Override
	public void startProfile(String idOrName) throws Exception {
        helpers.profileHelper.startProfile(idOrName);
	}

	@Override
	public void stopProfile(String idOrName) throws Exception {
        helpers.profileHelper.stopProfile(idOrName);
	}

	@Override
	public void uninstallProfile(String idOrName) throws Exception {
        helpers.profileHelper.uninstallProfile(idOrName);
	}

}
