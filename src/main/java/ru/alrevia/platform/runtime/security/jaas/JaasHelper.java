/*
 * Keeps an index of registered JAAS realms by name and uses it to find a realm's login-module
 * entry and a matching backing engine. The component runtime calls bindRealm and unbindRealm as
 * realms come and go. Each call updates a per-name list that is kept sorted with the
 * highest-ranked realm first. getRealm reads the head of that list, getEntry scans that realm's
 * entries, and getBackingEngine pairs the found entry with a registered factory. Every access to
 * the shared map is made while holding realmsLock.
 */
package ru.alrevia.platform.runtime.security.jaas;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;

import org.apache.karaf.jaas.config.JaasRealm;
import org.apache.karaf.jaas.modules.BackingEngine;
import org.apache.karaf.jaas.modules.BackingEngineFactory;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.osgi.service.component.annotations.ReferencePolicyOption;

import ru.alrevia.platform.base.support.CommonUtils;

@Component(service = JaasHelper.class, immediate = true)
public class JaasHelper {

    /**
     * Set only when activate runs, so getInstance returns null until this component has been
     * activated.
     */
    private static JaasHelper INSTANCE;

    public static JaasHelper getInstance() {
        return INSTANCE;
    }

    @Activate
    public void activate() {
        JaasHelper.INSTANCE = this;
    }

    /**
     * The component runtime fills this with every registered factory; getBackingEngine walks it in
     * list order and uses the first factory whose module class matches.
     */
    @Reference(cardinality = ReferenceCardinality.MULTIPLE,
            policyOption = ReferencePolicyOption.GREEDY)
    List<BackingEngineFactory> engineFactories;


    /**
     * Maps a realm name to the realms of that name, highest rank first; a list is created on the
     * first bind and stays in the map, possibly empty, after the last unbind.
     */
    Map<String, List<JaasRealm>> realms = new HashMap<>();
    Object realmsLock = new Object();

    @Reference(cardinality = ReferenceCardinality.MULTIPLE,
            policyOption = ReferencePolicyOption.GREEDY,
            policy = ReferencePolicy.DYNAMIC, 
            unbind = "unbindRealm"
    )
    public void bindRealm(JaasRealm realm) {
        synchronized (realmsLock) {
            if (!realms.containsKey(realm.getName())) {
                realms.put(realm.getName(), new ArrayList<JaasRealm>());
            }
            List<JaasRealm> list = realms.get(realm.getName());
            // Relies on JaasRealm equality, so a realm bound twice is listed only once.
            if (!list.contains(realm)) {
                list.add(realm);
            }
            // highest rank first
            Collections.sort(list, new Comparator<JaasRealm>() {
                // Sorts by descending rank; Collections.sort is stable, so realms of equal rank
                // keep their bind order. Example: ranks 0, 5, 5 bound in that order sort to the
                // first 5, then the second 5, then 0.
                public int compare(JaasRealm o1, JaasRealm o2) {
                    if (o1.getRank() > o2.getRank()) {
                        return -1;
                    }
                    if (o1.getRank() < o2.getRank()) {
                        return 1;
                    }
                    return 0;
                }
            });
            realms.put(realm.getName(), list);
        }
    }

    public void unbindRealm(JaasRealm realm) {
        synchronized (realmsLock) {
            if (!realms.containsKey(realm.getName())) {
                return;
            }
            // The emptied list is kept; getRealm treats an empty list the same as an unknown name.
            realms.get(realm.getName()).remove(realm);
        }
    }

    public JaasRealm getRealm(String name) {
        synchronized (realmsLock) {
            if (!realms.containsKey(name)) {
                return null;
            }
            List<JaasRealm> list = realms.get(name);
            if (list.isEmpty()) {
                return null;
            }
            // The head of the sorted list, so the highest-ranked realm of that name wins.
            return list.get(0);
        }

    }

    /**
     * Finds the entry whose "alrevia.id" option, trimmed, equals moduleName exactly. Entries
     * without a valid id are skipped, and the first match wins. Returns null when the realm, its
     * entries or a match are missing.
     */
    public AppConfigurationEntry getEntry(String realmName, String moduleName) {
        JaasRealm realm = getRealm(realmName);
        if (realm == null) {
            return null;
        }

        AppConfigurationEntry[] entries = realm.getEntries();
        if (entries == null) {
            return null;
        }
        for (AppConfigurationEntry entry : entries) {
            String alreviaId = (String) entry.getOptions().get("alrevia.id");
            if (CommonUtils.isValid(alreviaId)) {
                if (alreviaId.trim().equals(moduleName)) {
                    return entry;
                }
            }
        }

        return null;
    }

    public BackingEngine getBackingEngine(String realmName, String moduleName) {
        AppConfigurationEntry entry = getEntry(realmName, moduleName);
        if (entry == null) {
            return null;
        }
        for (BackingEngineFactory factory : engineFactories) {
            // The option holds a login-module class name that must equal the factory's
            // getModuleClass exactly; for example, a ResourceLoginModule entry is served by
            // ResourceBackingEngineFactory. If the matching factory's build returns null, that
            // null is returned at once and later factories are not tried.
            String loginModuleClass = (String) entry.getOptions().get("org.apache.karaf.jaas.module");
            if (factory.getModuleClass().equals(loginModuleClass)) {
                return factory.build(entry.getOptions());
            }
        }

        return null;
    }
}
