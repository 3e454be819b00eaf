/*
 * Builds objects for one bundle from two comma-separated manifest headers read by index: object
 * entries of the form id:type[:scope] and Base64 configurations. Each object then takes its
 * display name, owner, scope override and relation texts from a matching capability declaration,
 * if one exists, and finally its bundle and configuration. addingBundle runs under this
 * customizer's monitor and, when a listener is set, under the listener's monitor as well.
 */
package ru.alrevia.platform.base.objects.service.tracker;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.platform.base.objects.AlreviaObject;
import ru.alrevia.platform.base.objects.service.impl.AlreviaObjectServiceImpl;
import ru.alrevia.platform.base.objects.service.impl.TrackedAlreviaObject;
import ru.alrevia.platform.base.support.CommonUtils;
import ru.alrevia.platform.base.support.osgi.bundle.BundleCapabilityHelper;
import ru.alrevia.platform.core.artifact.capabilities.CapabilityDescriptor;
import ru.alrevia.platform.base.support.osgi.tracker.UniformBundleTrackerCustomizer;

/**
 * Customizer creating {@link TrackedAlreviaObject} instances for the objects listed in the
 * <code>Alrevia-Generated-Object</code> MANIFEST header of a tracked bundle.<br>
 * Each object is filled with its decoded configuration and, if the bundle declares it as a capability,
 * with the metadata provided there (found via {@link BundleCapabilityHelper}).
 */
public class TrackedAlreviaObjectCustomizer extends UniformBundleTrackerCustomizer<List<TrackedAlreviaObject>> {
	
	private static final Logger log = LoggerFactory.getLogger(TrackedAlreviaObjectCustomizer.class);

	protected AlreviaObjectServiceImpl objectServiceImpl;
	
	public TrackedAlreviaObjectCustomizer(AlreviaObjectServiceImpl objectServiceImpl) {
		super();
		this.objectServiceImpl = objectServiceImpl;
	}
	
	@Override
	protected List<TrackedAlreviaObject> createManagedObject(Bundle bundle, BundleEvent event, Map<String, List<?>> filterResults) {
		log.debug("\n\tPROCESS BUNDLE: [{}]; tracker: [{}]", bundle.getBundleId(), this);
		List<TrackedAlreviaObject> result = new ArrayList<>();

		// Both headers must be present, since each is split without a null check.
		String objectsHeader = bundle.getHeaders().get(AlreviaObject.HEADERS.GENERATED_OBJECTS);
		String configHeader = bundle.getHeaders().get(AlreviaObject.HEADERS.GENERATED_OBJECTS_CONFIG);
		String[] objects = objectsHeader.split(",");
		// The -1 limit keeps trailing empty entries, so "a,," yields three configs and each config
		// stays aligned with its object; there must be at least as many configs as objects.
		String[] configs = configHeader.split(",", -1);

		BundleCapabilityHelper capabilityHelper = new BundleCapabilityHelper(bundle);

		for(int i = 0; i < objects.length; i++) {
			// Each entry needs at least an id and a type, or the lookups below fail.
			String[] objectData = objects[i].split(":");
			String configuration = configs[i];
			if(CommonUtils.isValid(configuration)) {
				// Decoded bytes become text in the platform's default charset; an empty entry
				// means the configuration "{}".
				byte[] bytes = Base64.getDecoder().decode(configuration);
				configuration = new String(bytes);
			} else {
				configuration = "{}";
			}
			
			String scope = "public";
			if (objectData.length>2) {
				scope = objectData[2];
			}

			TrackedAlreviaObject obj = TrackedAlreviaObject.create(objectServiceImpl.getBundleContext(), objectData[0],objectData[1], scope);

			CapabilityDescriptor capability =  capabilityHelper.findObjectDeclaration(objectData[0], objectData[1]);
			if(capability != null){
				obj.setProvided(true);

				obj.displayName(capability.getAttributes().getOrDefault("displayName", "").toString());
				obj.owner(capability.getAttributes().getOrDefault("owner", "").toString());
				// A scope given in the capability wins over the one from the header entry.
				obj.scope(capability.getAttributes().getOrDefault("scope", scope).toString()); //overriding scope from manifest from provides

				// The relation attribute may be a list of texts or a single text; null list
				// elements are skipped.
				Object relationData = capability.getAttributes().get("relation");
				if(relationData != null){
					if( relationData instanceof List ){
						List relationList = (List)relationData;
						for(Object relation: relationList){
							if(relation != null) {
								obj.relationDescription(relation.toString());
							}
						}
					}else if(relationData instanceof String){
						obj.relationDescription((String)relationData);
					}
				}

			}

			obj
					.bundle(bundle)
					.configuration(configuration)
					;
			result.add(obj);
		}
		
		return result;
	}
	
	@Override
	 public synchronized List<TrackedAlreviaObject> addingBundle(Bundle bundle, BundleEvent event) {
		if(listener!=null) {
			synchronized(listener) {
				return super.addingBundle(bundle, event);
			}
		}
		return super.addingBundle(bundle, event);
	 }


}
