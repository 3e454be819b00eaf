/*
 * A Declarative Services component that publishes itself in the static INSTANCE on activation and
 * clears it on deactivation. This gives code outside the component model, such as
 * ResourceBasedVault, access to the injected resource service and Configuration Admin.
 */
package ru.alrevia.security.vault.runtime.resourcevault.internal;

import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.osgi.service.component.annotations.ReferencePolicyOption;

import ru.alrevia.esb.resources.AlreviaResourceService;

@Component(service = ServiceHelper.class, immediate = true)
public class ServiceHelper {
	
	/**
	 * This is null before activation and after deactivation, so callers must check it.
	 */
	public static ServiceHelper INSTANCE;

	/**
	 * The reference is mandatory, so the component does not activate without a resource service.
	 * It is dynamic and greedy, so the field is replaced in place when a better service appears,
	 * which is why it is volatile.
	 */
	@Reference(
			cardinality = ReferenceCardinality.MANDATORY,
			policy = ReferencePolicy.DYNAMIC,
			policyOption = ReferencePolicyOption.GREEDY)
	public volatile AlreviaResourceService alreviaResourceService;

	/**
	 * The reference is optional, so this field may be null at any time; notifyVaultChanged checks
	 * for that.
	 */
	@Reference(
			cardinality = ReferenceCardinality.OPTIONAL,
			policy = ReferencePolicy.DYNAMIC,
			policyOption = ReferencePolicyOption.GREEDY)
	public volatile ConfigurationAdmin configurationAdmin;

	@Activate
	public void activate() {
		INSTANCE = this;
	}
	
	@Deactivate
	public void deactivate() {
		INSTANCE = null;
	}
	
}
