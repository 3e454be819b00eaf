/*
 * Keeps fixed property values per configuration pid and forces them onto that configuration. As an
 * ImmutablesCollector, add copies an Immutables' values into immutablesDataMap and writes them
 * into the stored configuration via ConfigurationAdmin. As a ConfigurationPlugin,
 * modifyConfiguration overlays the same values on every dictionary delivered for that pid, so
 * these keys override whatever the configuration holds. add runs under a lock on
 * immutablesDataMap, while modifyConfiguration reads the concurrent map without one.
 */
package ru.alrevia.platform.base.config;

import java.io.IOException;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ConfigurationPlugin;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(
        service = {ConfigurationPlugin.class, ImmutablesCollector.class},
        immediate = true,
        property = {
                "service.cmRanking:Integer=100",
                "config.plugin.id=ImmutablesConfigurationPlugin"
        }
)
public class ImmutablesConfigurationPlugin implements ConfigurationPlugin, ImmutablesCollector {

    private static final Logger log = LoggerFactory.getLogger(ImmutablesConfigurationPlugin.class);

    protected BundleContext bundleContext;

    protected Map<String, Immutables> immutablesMap = new HashMap<String, Immutables>();
    protected Map<String, Dictionary<String, Object>> immutablesDataMap = new ConcurrentHashMap<String, Dictionary<String, Object>>();

    @Reference(
            cardinality = ReferenceCardinality.MANDATORY
    )
    ConfigurationAdmin configurationAdmin;

    public void activate(ComponentContext componentContext) {
        bundleContext = componentContext.getBundleContext();
        log.debug("ImmutablesConfigurationPlugin activated");
    }

    @Override
    public void modifyConfiguration(ServiceReference<?> reference, Dictionary<String, Object> properties) {
        // Expects service.pid in the dictionary; its string form selects the stored values.
        String pid = properties.get(Constants.SERVICE_PID).toString();
        Dictionary<String, Object> ims = immutablesDataMap.get(pid);
        if (ims != null) {
            Iterator<String> iter = ims.keys().asIterator();
            while (iter.hasNext()) {
                String key = iter.next();
                // Same-named keys are overwritten and other keys are kept; only the dictionary
                // handed to the target changes here, not the stored configuration.
                properties.put(key, ims.get(key));
            }
            log.debug("DATA: " + pid + " FOUND");
        } else {
            log.debug("DATA: " + pid + " NOT FOUND");
        }
    }

    @Override
    public void add(Immutables immutables) {
        // The lock keeps the compare, replace and update steps of concurrent add calls from
        // interleaving.
        synchronized (immutablesDataMap) {
            boolean reload = true;
            if (immutablesDataMap.containsKey(immutables.getPid())) {
                Dictionary<String, Object> current = immutablesDataMap.get(immutables.getPid());
                // Reloads only if the new map differs in size from the stored one or has an entry
                // that differs from it. A null map skips the reload for an already known pid; a null
                // value inside the map throws NullPointerException.
                reload = immutables.getProperties() != null
                        && (immutables.getProperties().size() != current.size()
                        || !immutables.getProperties().entrySet().stream().allMatch(e -> e.getValue().equals(current.get(e.getKey()))));
            }
            // Example: stored {a=1} and new {a=1} match in size and entries, so nothing is
            // written; a new {a=2} or {a=1, b=2} goes on to reload. An unknown pid always reloads.
            if (!reload) {
                log.debug("Immutables for " + immutables.getPid() + " already loaded");
                return;
            }
            immutablesDataMap.remove(immutables.getPid());
            log.debug("Adding direct Immutables for " + immutables.getPid());
            // Hashtable rejects null keys and values, so such an entry throws NullPointerException
            // here; a null map stores an empty dictionary.
            Dictionary<String, Object> ims = new Hashtable<>();
            Map<String, Object> properties = immutables.getProperties();
            if (properties != null) {
                for (Map.Entry<String, Object> entry : properties.entrySet()) {
                    ims.put(entry.getKey(), entry.getValue());
                }
            }
            immutablesDataMap.put(immutables.getPid(), ims);
            try {
                // Existing configuration properties are kept and the fixed values overwrite
                // same-named keys; when there are no stored properties, a fresh dictionary is
                // used.
                Dictionary<String, Object> props = configurationAdmin.getConfiguration(immutables.getPid()).getProperties();
                if (props == null) {
                    props = new Hashtable<>();
                }
                Iterator<String> keys = ims.keys().asIterator();
                while (keys.hasNext()) {
                    String key = keys.next();
                    props.put(key, ims.get(key));
                }
                // A location starting with ? is a Configuration Admin multi-location, so the
                // configuration is not bound to this bundle's location and can reach a target in
                // another bundle.
                configurationAdmin.getConfiguration(immutables.getPid()).setBundleLocation("?");
                // The update triggers delivery to the target, which passes through
                // modifyConfiguration again.
                configurationAdmin.getConfiguration(immutables.getPid()).update(props);
            } catch (IOException e) {
                // The values stay in immutablesDataMap even when the write fails, so later
                // deliveries still receive them through modifyConfiguration.
                log.error("Failed updateing configuration", e);
            }
        }
    }

}
