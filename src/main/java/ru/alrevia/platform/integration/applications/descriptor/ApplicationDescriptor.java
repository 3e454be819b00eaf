/*
 * Descriptor of an application: its name, group and version, build details, Maven coordinates and
 * a features component. It also holds three lists of requirements, content items and components.
 * The typed lookups filter the component list by ITEM_TYPE, and the bundle and config helpers are
 * fixed calls of that filter.
 */
package ru.alrevia.platform.integration.applications.descriptor;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import ru.alrevia.platform.integration.applications.AlreviaApplication;

public class ApplicationDescriptor {
    public String name;
    public String group;
    public String version;

    public String buildOn;
    public String buildBy;

    public String mavenUrl;
    public String mavenAsset;

    public ApplicationFeatures features;

    /**
     * volatile applies only to the list references, so a reassigned list becomes visible across
     * threads, but changes made inside a list get no such guarantee.
     */
    public volatile List<ApplicationRequirement> requirements = new ArrayList<>();
    public volatile List<ApplicationContentItem> items = new ArrayList<>();
    public volatile List<ApplicationComponent> components = new ArrayList<>();

    public String getName() {
        return name;
    }

    public String getGroup() {
        return group;
    }

    public String getVersion() {
        return version;
    }

    public String getBuildOn() {
        return buildOn;
    }

    public String getBuildBy() {
        return buildBy;
    }

    public String getMavenUrl() {
        return mavenUrl;
    }

    public String getMavenAsset() {
        return mavenAsset;
    }

    public List<ApplicationRequirement> getRequirements() {
        return requirements;
    }

    public List<ApplicationContentItem> getItems() {
        return items;
    }

    public List<ApplicationComponent> getComponents() {
        return components;
    }

    /**
     * A null type returns the stored list itself, so changes made to the result change the
     * descriptor. Any other type yields a new list of matching components. A component whose type
     * is null never matches, because type.equals(null) is false.
     */
    public List<ApplicationComponent> getComponents(AlreviaApplication.ITEM_TYPE type) {
        if (type == null)
            return getComponents();
        return components.stream().filter(comp -> type.equals(comp.type)).collect(Collectors.toList());
    }

    public List<ApplicationComponent> getBundleComponents() {
        return getComponents(AlreviaApplication.ITEM_TYPE.BUNDLE);
    }

    public List<ApplicationComponent> getConfigComponents() {
        return getComponents(AlreviaApplication.ITEM_TYPE.CONFIG);
    }

    public ApplicationFeatures getFeatures() {
        return features;
    }
}
