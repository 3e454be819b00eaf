/*
 * Turns a tracked bundle's connector capabilities into ManagedLegacyConnector objects, one per
 * usable capability, for the tracker to pass to its listener. Capabilities carrying both objectId
 * and factory are skipped, as are those whose name or system fails validation. Other missing
 * attributes become empty strings.
 */
package ru.alrevia.platform.core.management.profile.support.legacy;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.wiring.BundleCapability;

import ru.alrevia.esb.platform.base.management.core.utils.ExtendedBundleTrackerCustomizer;
import ru.alrevia.platform.base.support.CommonUtils;

public class DeployedLegacyConnectorCustomizer extends ExtendedBundleTrackerCustomizer<List<ManagedLegacyConnector>> {
	
	@Override
	protected List<ManagedLegacyConnector> createManagedObject(Bundle bundle, BundleEvent event,
			Map<String, List<?>> filterResults) {
		// The capability filter's matches arrive under this key. A bundle with none yields an
		// empty list rather than an error.
		List<BundleCapability> capabilities = (List<BundleCapability>) filterResults.get("bundle.capabilities");
		if (capabilities == null) capabilities = new ArrayList<BundleCapability>();
		List<ManagedLegacyConnector> result = new ArrayList<>();
		for (BundleCapability capability : capabilities) {
			// The skip needs both attributes; a capability with only factory is kept, and its
			// factory value later overrides templateId.
			if (capability.getAttributes().containsKey("objectId") && capability.getAttributes().containsKey("factory")) {
				//skip new connectors
				continue;
			}
			Object val = capability.getAttributes().get("name");
			String name = val == null ? "" : val.toString();
			// A capability whose name fails CommonUtils.isValid is dropped without logging; the
			// system check below works the same way.
			if (!CommonUtils.isValid(name)) continue;
			val = capability.getAttributes().get("system");
			String system = val == null ? "" : val.toString();
			if (!CommonUtils.isValid(system)) continue;
			val = capability.getAttributes().get("templateId");
			String factoryId = val == null ? "" : val.toString();
			val = capability.getAttributes().get("factory");
			// factory wins over templateId when both are set; with neither, the factory id stays
			// empty.
			factoryId = val == null ? factoryId : val.toString();
			val = capability.getAttributes().get("bundleName");
			String registeredName = val == null ? "" : val.toString();
			val = capability.getAttributes().get("classifier");
			String classifier = val == null ? "" : val.toString();
			val = capability.getAttributes().get("displayName");
			String displayName;
			try {
				// Takes the value's characters as ISO-8859-1 bytes and decodes those bytes as
				// UTF-8, so text that was read one byte per character regains its multi-byte
				// characters.
				displayName = val == null ? "" : new String(val.toString().getBytes(StandardCharsets.ISO_8859_1), "UTF-8");  //todo: ugly hack !
			} catch (UnsupportedEncodingException e) {
				// Reached only if the UTF-8 charset name were rejected; falls back to the raw
				// value.
				displayName = val == null ? "" : val.toString();
			}
			val = capability.getAttributes().get("direction");
			String direction = val == null ? "" : val.toString();
			ManagedLegacyConnector mc = new ManagedLegacyConnector()
					.name(name)
					.system(system)
					.factoryId(factoryId)
					.registeredName(registeredName)
					.classifier(classifier)
					.displayName(displayName)
					.direction(direction)
					;
			// The inherited enrich step gets the bundle, event and filter results together with
			// the connector before it is collected.
			enrich(bundle, event, filterResults, mc);
			result.add(mc);
		}
		return result;
	}

}
