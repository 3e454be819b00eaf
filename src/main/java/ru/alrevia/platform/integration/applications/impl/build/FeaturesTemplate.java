/*
 * Renders the Karaf features XML of an application through two entry points. One is the template
 * registered as an OSGi component, whose generate method works from a parameter map. The other is
 * the static featuresXml, which ApplicationBuilder calls directly. generate casts the four map
 * parameters and delegates to featuresXml, so both give the same text.
 */
package ru.alrevia.platform.integration.applications.impl.build;

import java.util.Map;

import org.osgi.service.component.annotations.Component;

import ru.alrevia.base.generator.template.Template;
import ru.alrevia.base.generator.template.TemplateAwareGenerator;
import ru.alrevia.esb.platform.runtime.base.connecting.generator.Generated;
import ru.alrevia.platform.integration.applications.descriptor.ApplicationComponent;
import ru.alrevia.platform.integration.applications.descriptor.ApplicationDescriptor;
import ru.alrevia.platform.integration.applications.descriptor.ApplicationFeatures;

/**
 * The "applications.builder.features" template: the Karaf features file of an application, with
 * the feature of its bundles and the "-dev" feature without them, which a development install
 * adds one by one. Parameters: descriptor, repoName, featureName, featureVersion.
 */
@Component(service = Template.class)
public class FeaturesTemplate implements Template, TemplateAwareGenerator<Template> {

	public static final String ID = "applications.builder.features";

	@Override
	public String getId() {
		return ID;
	}

	@Override
	public Generated generate(Template template, Map<String, Object> params) {
		// A missing parameter arrives as null; a value of the wrong type fails the cast.
		return Generated.create("xml", featuresXml((ApplicationDescriptor) params.get("descriptor"), (String) params.get("repoName"),
				(String) params.get("featureName"), (String) params.get("featureVersion")));
	}

	/**
	 * Values are appended as given; for example, featureName g.app and version 1.0 open with a
	 * feature element named g.app and versioned 1.0, followed by one bundle element per bundle
	 * component of the descriptor.
	 */
	public static String featuresXml(ApplicationDescriptor descriptor, String repoName, String featureName, String featureVersion) {
		StringBuilder xml = new StringBuilder();
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
				.append("<features name=\"").append(repoName)
				.append("\" xmlns=\"http://karaf.apache.org/xmlns/features/v1.4.0\">\n")
				.append("  <feature name=\"").append(featureName).append("\" version=\"").append(featureVersion).append("\">\n");
		for (ApplicationComponent component : descriptor.getBundleComponents()) {
			xml.append("    <bundle start-level=\"").append(component.priority).append("\">")
					.append(component.mavenLocation).append("</bundle>\n");
		}
		// The second feature carries the same version, a name with DEV_FEATURE_SUFFIX appended,
		// and no bundles.
		xml.append("  </feature>\n")
				.append("  <feature name=\"").append(featureName).append(ApplicationFeatures.DEV_FEATURE_SUFFIX)
				.append("\" version=\"").append(featureVersion).append("\"/>\n")
				.append("</features>\n");
		return xml.toString();
	}
}
