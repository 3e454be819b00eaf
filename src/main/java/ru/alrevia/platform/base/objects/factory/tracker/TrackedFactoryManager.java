/*
 * Keeps one current definition per factory id from the JSON files of tracked bundles and turns
 * them into active factories. The bundle tracker calls addBundle when a bundle carrying the header
 * appears and remove when it goes; both paths end in a full resolve that recomputes every
 * factory's state from scratch. add, remove and the getters are synchronized on this manager, so a
 * resolve never overlaps a read. A definition with an id already present hides the earlier one
 * until its own bundle leaves, and the hidden one then comes back. The producer getters read only
 * the active factories.
 */
package ru.alrevia.platform.base.objects.factory.tracker;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.util.tracker.BundleTracker;
import org.osgi.util.tracker.BundleTrackerCustomizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import ru.alrevia.platform.base.objects.factory.AlreviaFactory;
import ru.alrevia.platform.base.support.CommonUtils;
import ru.alrevia.platform.base.support.JSONUtils;
import ru.alrevia.platform.core.producer.api.AlreviaProducer;
import ru.alrevia.platform.core.producer.wrapper.DefaultFactoryWrapper;

/**
 * Tracks the factory definitions (JSON files) of bundles whose manifest names their folder in the
 * header {@value #FACTORY_PROVIDER_HEADER}. A factory becomes active once its parent and all its
 * requirements are active; its final JSON is the parent's final JSON merged with its own. The
 * active factories are offered, wrapped, as the producer {@value #PRODUCER_ID}.
 */
@Component(service = {TrackedFactoryManager.class, AlreviaProducer.class}, immediate = true)
public class TrackedFactoryManager implements AlreviaProducer {

    private static final Logger log = LoggerFactory.getLogger(TrackedFactoryManager.class);

    public static final String FACTORY_PROVIDER_HEADER = "Alrevia-Factory-Provider";
    public static final String PRODUCER_ID = "managed-factories";

    // Record of one definition; isActive, isUpToDate, jsonFinal, factory and waitingFor are
    // rewritten by each resolve, and factory holds the wrapper only while the record is active.
    public static class TrackedManagedFactory {
        public String factoryId;
        /** the definition as the bundle ships it */
        public JsonObject jsonOrigin;
        /** the definition merged over the parent's final one; null until first activation */
        public com.google.gson.JsonObject jsonFinal;
        public boolean isActive;
        public boolean isUpToDate;
        public String parent;
        public Collection<String> requirements = new ArrayList<>();
        /** parent and requirements that are not active yet */
        public List<String> waitingFor = new ArrayList<>();
        /**
         * The bundle that shipped this definition; remove matches records by it.
         */
        public long bundleId;
        AlreviaFactory factory;

        /**
         * An active factory waits for nothing and has its final JSON; an inactive one waits for
         * something. A definition that waits for nothing but could not be built is inconsistent.
         */
        public boolean isConsistent() {
            return isActive ? waitingFor.isEmpty() && jsonFinal != null : !waitingFor.isEmpty();
        }
    }

    // The current definition for each id, in insertion order, which is the order in which resolve
    // visits them.
    protected final Map<String, TrackedManagedFactory> factories = new LinkedHashMap<>();

    /** definitions replaced by a later one with the same id, oldest first */
    private final Map<String, List<TrackedManagedFactory>> shadowed = new LinkedHashMap<>();

    protected BundleTracker<List<String>> tracker;

    @Activate
    public void activate(BundleContext context) {
        // Only bundles in these states are tracked; returning null from addingBundle leaves a
        // bundle untracked, so removedBundle is called only for bundles that had the header.
        tracker = new BundleTracker<>(context, Bundle.RESOLVED | Bundle.STARTING | Bundle.ACTIVE, new BundleTrackerCustomizer<List<String>>() {
            @Override
            public List<String> addingBundle(Bundle bundle, BundleEvent event) {
                String folder = bundle.getHeaders().get(FACTORY_PROVIDER_HEADER);
                if (folder == null) {
                    return null;
                }
                return addBundle(bundle, folder);
            }

            // Moving between tracked states does not reload the bundle's definitions.
            @Override
            public void modifiedBundle(Bundle bundle, BundleEvent event, List<String> ids) {
            }

            @Override
            public void removedBundle(Bundle bundle, BundleEvent event, List<String> ids) {
                remove(bundle.getBundleId());
            }
        });
        tracker.open();
    }

    @Deactivate
    public void deactivate() {
        tracker.close();
    }

    protected List<String> addBundle(Bundle bundle, String folder) {
        List<JsonObject> definitions = new ArrayList<>();
        // Searches the folder and its subfolders; findEntries gives null when nothing matches, and
        // add still runs with an empty list and re-resolves.
        Enumeration<URL> entries = bundle.findEntries(folder.trim(), "*.json", true);
        while (entries != null && entries.hasMoreElements()) {
            URL url = entries.nextElement();
            try {
                // An unreadable file is logged and skipped; the bundle's other files are still
                // added.
                definitions.add(JSONUtils.getJsonRootObject(url));
            } catch (Exception e) {
                log.error("Invalid factory definition [{}] in bundle [{}]", url, bundle.getSymbolicName(), e);
            }
        }
        return add(bundle.getBundleId(), definitions);
    }

    /**
     * Adds the definitions of one bundle and re-resolves all factories.
     */
    public synchronized List<String> add(long bundleId, List<JsonObject> definitions) {
        List<String> ids = new ArrayList<>();
        for (JsonObject json : definitions) {
            // A definition counts only if its "factory" member is an object; otherwise the id
            // check below logs and skips it.
            JsonObject f = json.has("factory") && json.get("factory").isJsonObject() ? json.getAsJsonObject("factory") : null;
            TrackedManagedFactory tmf = new TrackedManagedFactory();
            try {
                String id = f == null || !f.has("id") ? null : f.get("id").getAsString();
                if (!CommonUtils.isValid(id)) {
                    log.error("Factory definition without factory.id: {}", json);
                    continue;
                }
                tmf.factoryId = id;
                tmf.jsonOrigin = json;
                tmf.bundleId = bundleId;
                tmf.parent = f.has("parent") ? f.get("parent").getAsString() : null;
                JsonElement req = f.get("requirements");
                if (req != null && req.isJsonArray()) {
                    for (JsonElement r : (JsonArray) req) {
                        tmf.requirements.add(r.getAsString());
                    }
                }
            } catch (RuntimeException e) {
                log.error("Invalid factory definition: {}", json, e);
                continue;
            }
            // Bundle 5 then bundle 7 defining "x" leaves bundle 7's record current and bundle 5's
            // in shadowed under "x".
            TrackedManagedFactory old = factories.put(tmf.factoryId, tmf);
            if (old != null) {
                shadowed.computeIfAbsent(tmf.factoryId, k -> new ArrayList<>()).add(old);
                log.warn("Factory [{}] of bundle {} replaces the one of bundle {}", tmf.factoryId, bundleId, old.bundleId);
            }
            ids.add(tmf.factoryId);
        }
        resolve();
        return ids;
    }

    /**
     * Removes the definitions of one bundle; a definition they had replaced comes back. Factories
     * left without their parent or a requirement go back to waiting.
     */
    public synchronized void remove(long bundleId) {
        // The bundle's records are dropped from both maps before anything is restored, so none of
        // them can come back as a replacement.
        factories.values().removeIf(tmf -> tmf.bundleId == bundleId);
        shadowed.values().forEach(list -> list.removeIf(tmf -> tmf.bundleId == bundleId));
        for (Map.Entry<String, List<TrackedManagedFactory>> e : shadowed.entrySet()) {
            List<TrackedManagedFactory> list = e.getValue();
            if (!factories.containsKey(e.getKey()) && !list.isEmpty()) {
                // The last record in the list is the newest hidden one: with shadowed "x" = [b5,
                // b6], removing the current b7 restores b6 and leaves [b5]. An id whose current
                // record remains restores nothing.
                factories.put(e.getKey(), list.remove(list.size() - 1));
            }
        }
        shadowed.values().removeIf(List::isEmpty);
        resolve();
    }

    /**
     * Activates, in rounds, every factory whose parent and requirements are active, building its
     * final JSON over the parent's. What stays inactive records what it waits for.
     */
    protected void resolve() {
        // Every record starts inactive, so a factory whose parent or requirement has left is not
        // kept active from an earlier resolve.
        for (TrackedManagedFactory tmf : factories.values()) {
            tmf.isActive = false;
            tmf.isUpToDate = false;
            tmf.factory = null;
            tmf.waitingFor = new ArrayList<>();
        }
        boolean changed = true;
        // Each pass activates every record whose needs are all active, so a child listed before
        // its parent activates on a later pass. A pass that activates nothing ends the loop.
        // Records in a cycle, such as a needing b and b needing a, never activate.
        while (changed) {
            changed = false;
            for (TrackedManagedFactory tmf : factories.values()) {
                if (tmf.isActive || !missing(tmf).isEmpty()) {
                    continue;
                }
                try {
                    JsonObject jsonFinal;
                    if (CommonUtils.isValid(tmf.parent)) {
                        // missing returned nothing, so the parent is active and its jsonFinal is
                        // set. Both sides are deep-copied because mergeObjects adds values by
                        // reference, and neither the parent's final JSON nor this origin may be
                        // changed.
                        jsonFinal = factories.get(tmf.parent).jsonFinal.deepCopy();
                        JSONUtils.mergeObjects(tmf.jsonOrigin.deepCopy(), jsonFinal);
                        // what says what a factory is stays its own: it is not inherited
                        JsonObject own = tmf.jsonOrigin.getAsJsonObject("factory");
                        JsonObject merged = jsonFinal.getAsJsonObject("factory");
                        // With parent factory {id:"base", abstract:true} and child {id:"x",
                        // parent:"base"}, the merge gives the child abstract:true, and this loop
                        // removes it because the child does not declare it.
                        for (String key : new String[] {"abstract", "requirements"}) {
                            if (!own.has(key)) {
                                merged.remove(key);
                            }
                        }
                    } else {
                        jsonFinal = tmf.jsonOrigin.deepCopy();
                    }
                    tmf.factory = new DefaultFactoryWrapper(new JsonManagedFactory(jsonFinal));
                    tmf.jsonFinal = jsonFinal;
                    tmf.isActive = true;
                    tmf.isUpToDate = true;
                    changed = true;
                } catch (Exception e) {
                    log.error("Cannot build factory [{}]", tmf.factoryId, e);
                }
            }
        }
        // Filled only after the loop, when every record's final state is known.
        for (TrackedManagedFactory tmf : factories.values()) {
            if (!tmf.isActive) {
                tmf.waitingFor = missing(tmf);
            }
        }
    }

    protected List<String> missing(TrackedManagedFactory tmf) {
        // The set drops an id named both as parent and as a requirement, and keeps the parent
        // first.
        Set<String> needed = new LinkedHashSet<>();
        if (CommonUtils.isValid(tmf.parent)) {
            needed.add(tmf.parent);
        }
        needed.addAll(tmf.requirements);
        return needed.stream().filter(id -> {
            TrackedManagedFactory other = factories.get(id);
            // An id with no current definition counts as missing, as does an inactive one.
            return other == null || !other.isActive;
        }).collect(Collectors.toList());
    }

    // A new list sorted by id, holding the live records.
    public synchronized List<TrackedManagedFactory> getManagedFactories() {
        List<TrackedManagedFactory> result = new ArrayList<>(factories.values());
        result.sort(Comparator.comparing(tmf -> tmf.factoryId));
        return result;
    }

    @Override
    public String getProducerId() {
        return PRODUCER_ID;
    }

    @Override
    public synchronized Collection<String> getSupportedTypes() {
        // Sorted and free of duplicates, with types rejected by CommonUtils.isValid left out.
        return getAllFactories().stream().map(AlreviaFactory::getType).filter(CommonUtils::isValid)
                .collect(Collectors.toCollection(java.util.TreeSet::new));
    }

    @Override
    public synchronized AlreviaFactory getFactoryById(String factoryId) {
        TrackedManagedFactory tmf = factories.get(factoryId);
        // null for an unknown id and for an inactive record, whose factory resolve has cleared.
        return tmf == null ? null : tmf.factory;
    }

    @Override
    public synchronized List<AlreviaFactory> getAllFactories() {
        return getManagedFactories().stream().filter(tmf -> tmf.isActive).map(tmf -> tmf.factory).collect(Collectors.toList());
    }

    @Override
    public synchronized List<AlreviaFactory> getFactoriesForType(String type) {
        // A null type matches nothing and gives an empty list.
        return getAllFactories().stream().filter(f -> type != null && type.equals(f.getType())).collect(Collectors.toList());
    }
}
