package ru.alrevia.esb.platform.core.management.profile.helper;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.osgi.service.component.annotations.ReferencePolicyOption;

import ru.alrevia.platform.base.objects.AlreviaObjectService;
import ru.alrevia.platform.core.management.profile.support.legacy.ConnectorManager;
import ru.alrevia.platform.core.management.profile.support.legacy.ProfileManager;

/**
 * Hands the profile MBeans the services they work through: the object service and the legacy
 * profile and connector managers (services of the ESB system layer, bound when present).
 */
@SuppressWarnings("removal")
@Component(service = Helpers.class, immediate = true)
public class Helpers {

	@Reference(cardinality = ReferenceCardinality.MANDATORY, policy = ReferencePolicy.DYNAMIC, policyOption = ReferencePolicyOption.GREEDY)
	public volatile AlreviaObjectService alreviaObjectService;

	@Reference(cardinality = ReferenceCardinality.OPTIONAL, policy = ReferencePolicy.DYNAMIC, policyOption = ReferencePolicyOption.GREEDY)
	public volatile ProfileManager profileHelper;

	@Reference(cardinality = ReferenceCardinality.OPTIONAL, policy = ReferencePolicy.DYNAMIC, policyOption = ReferencePolicyOption.GREEDY)
	public volatile ConnectorManager connectorHelper;
}
