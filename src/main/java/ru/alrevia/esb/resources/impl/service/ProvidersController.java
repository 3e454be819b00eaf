/*
 * Tracks resource providers by protocol and turns proxies into providers once their target
 * protocol is served. Starting a proxy builds a ProxyResourceProvider over the target, adds it to
 * the map and publishes it as a service. Losing the target or the proxy stops it again: the
 * service is unregistered and the provider removed. Because starting and stopping go through
 * addProvider and removeProvider, a proxy whose target is another proxy's protocol starts and
 * stops in a chain. The mutating methods lock the controller and re-enter each other, while the
 * concurrent collections let the unlocked readers run beside them.
 */
package ru.alrevia.esb.resources.impl.service;

import java.nio.file.Paths;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.esb.resources.AlreviaResource;
import ru.alrevia.esb.resources.AlreviaResourceProvider;
import ru.alrevia.esb.resources.AlreviaResourceProviderProxy;
import ru.alrevia.esb.resources.AlreviaResourceService;
import ru.alrevia.esb.resources.impl.AbstractResourceProvider;
import ru.alrevia.platform.base.support.CommonUtils;

/**
 * Keeps the providers by protocol. A proxy becomes a provider of its own protocol once the provider
 * of its target protocol is there; that provider is registered as an AlreviaResourceProvider
 * service with the "protocol" property. Callbacks are told each time their protocol becomes
 * available.
 */
public class ProvidersController {

    private static final Logger log = LoggerFactory.getLogger(ProvidersController.class);

    protected BundleContext bundleContext;

    protected AlreviaResourceServiceImpl service;

    /**
     * One provider per protocol; adding another instance for the same protocol replaces the
     * existing one.
     */
    protected Map<String, AlreviaResourceProvider> providers = new ConcurrentHashMap<>();

    /**
     * Also holds proxies that are still waiting, so addProvider can start them later.
     */
    protected List<AlreviaResourceProviderProxy> proxies = new CopyOnWriteArrayList<>();

    /**
     * An entry exists only while its proxy is started, so it serves as the started flag.
     */
    protected Map<AlreviaResourceProviderProxy, ProxyResourceProvider> proxyProviders = new ConcurrentHashMap<>();

    protected Map<AlreviaResourceProviderProxy, ServiceRegistration<AlreviaResourceProvider>> registrations = new ConcurrentHashMap<>();

    protected Map<String, List<AlreviaResourceService.AlreviaResourceProtocolAvailableCallback>> callbacks = new ConcurrentHashMap<>();

    public ProvidersController(BundleContext bundleContext, AlreviaResourceServiceImpl service) {
        this.bundleContext = bundleContext;
        this.service = service;
    }

    public synchronized void addProvider(AlreviaResourceProvider provider) {
        String protocol = provider.getProtocol();
        // a proxy's provider comes back here once its service is registered
        if (providers.get(protocol) == provider)
            return;
        providers.put(protocol, provider);
        log.info("Resource provider added: [{}]", protocol);
        for (AlreviaResourceProviderProxy proxy : proxies) {
            // Proxies that are already started are skipped, so a replacement target does not
            // rebuild them; they keep the provider they were built on.
            if (protocol.equals(proxy.getTargetProtocol()) && !proxyProviders.containsKey(proxy))
                startProxy(proxy);
        }
        for (AlreviaResourceService.AlreviaResourceProtocolAvailableCallback callback : callbacks.getOrDefault(protocol, List.of()))
            fire(callback, protocol);
    }

    public synchronized void removeProvider(AlreviaResourceProvider provider) {
        String protocol = provider.getProtocol();
        // Removes the entry only if this exact instance is mapped. A provider that was already
        // replaced therefore leaves its successor and that successor's proxies untouched.
        if (!providers.remove(protocol, provider))
            return;
        log.info("Resource provider removed: [{}]", protocol);
        for (AlreviaResourceProviderProxy proxy : proxies) {
            if (protocol.equals(proxy.getTargetProtocol()))
                stopProxy(proxy);
        }
    }

    public synchronized void addProxy(AlreviaResourceProviderProxy proxy) {
        proxies.add(proxy);
        // A proxy waiting for another proxy's protocol starts as soon as that proxy's provider is
        // added.
        if (hasProvider(proxy.getTargetProtocol()))
            startProxy(proxy);
        else
            log.info("Resource proxy [{}] waits for protocol [{}]", proxy.getProtocol(), proxy.getTargetProtocol());
    }

    public synchronized void removeProxy(AlreviaResourceProviderProxy proxy) {
        proxies.remove(proxy);
        stopProxy(proxy);
    }

    public boolean hasProvider(String protocol) {
        return providers.containsKey(protocol);
    }

    public AlreviaResourceProvider getProvider(String protocol) {
        return providers.get(protocol);
    }

    public Map<String, AlreviaResourceProvider> getProviders() {
        // Returns the live map, not a copy.
        return providers;
    }

    public void registerProtocolCallback(String protocol, AlreviaResourceService.AlreviaResourceProtocolAvailableCallback callback) {
        // The callback is stored first, so it fires now if the protocol is already served and
        // again on each later addProvider for that protocol.
        callbacks.computeIfAbsent(protocol, p -> new CopyOnWriteArrayList<>()).add(callback);
        if (hasProvider(protocol))
            fire(callback, protocol);
    }

    protected void fire(AlreviaResourceService.AlreviaResourceProtocolAvailableCallback callback, String protocol) {
        // Failures are logged and swallowed so that one callback cannot stop the others or the
        // provider add.
        try {
            callback.protocolAvailable(protocol);
        } catch (Exception e) {
            log.error(String.format("Protocol callback failed for [%s]", protocol), e);
        }
    }

    protected void startProxy(AlreviaResourceProviderProxy proxy) {
        // The target is looked up once here and stays fixed in the new provider.
        ProxyResourceProvider provider = new ProxyResourceProvider(proxy, providers.get(proxy.getTargetProtocol()));
        proxyProviders.put(proxy, provider);
        // The provider is mapped before the service is registered, so the identity check ignores
        // it when it comes back.
        addProvider(provider);
        Dictionary<String, Object> properties = new Hashtable<>();
        properties.put("protocol", proxy.getProtocol());
        registrations.put(proxy, bundleContext.registerService(AlreviaResourceProvider.class, provider, properties));
    }

    protected void stopProxy(AlreviaResourceProviderProxy proxy) {
        // Removing the entry first means a second stop of the same proxy returns here.
        ProxyResourceProvider provider = proxyProviders.remove(proxy);
        if (provider == null)
            return;
        ServiceRegistration<AlreviaResourceProvider> registration = registrations.remove(proxy);
        if (registration != null) {
            try {
                registration.unregister();
            } catch (IllegalStateException e) {
                // already gone with the bundle
            }
        }
        // removeProvider then stops any proxies whose target is this proxy's protocol.
        removeProvider(provider);
    }

    /**
     * Provider of a proxy's protocol: "protocol:path" is read from the target provider at
     * "targetPath/path", with the proxy's processors run around save.
     */
    protected static class ProxyResourceProvider extends AbstractResourceProvider {

        protected AlreviaResourceProvider target;

        protected String targetPath;

        public ProxyResourceProvider(AlreviaResourceProviderProxy proxy, AlreviaResourceProvider target) {
            this.target = target;
            this.targetPath = proxy.getTargetPath();
            setProtocol(proxy.getProtocol());
            setProcessors(proxy.getProcessors());
        }

        /**
         * For example, with targetPath "tenants/a": "x/y.json" gives "tenants/a/x/y.json", an
         * empty location gives "tenants/a", and "../b/z" normalizes to "tenants/b/z" and is
         * rejected. When targetPath fails CommonUtils.isValid, the location passes through
         * unchanged and unchecked.
         */
        protected String getTargetLocation(String location) {
            if (!CommonUtils.isValid(targetPath))
                return location;
            if (!CommonUtils.isValid(location))
                return targetPath;
            // ".." may not climb out of the proxy's folder into the rest of the target store
            if (!Paths.get(targetPath, location).normalize().startsWith(Paths.get(targetPath).normalize()))
                throw new IllegalArgumentException("Resource location is outside the store: " + location);
            return targetPath + "/" + location;
        }

        @Override
        protected AlreviaResource doGetResource(String location) {
            return target.getResource(getTargetLocation(location));
        }

        @Override
        protected List<AlreviaResource> doGetResources(String location) {
            return target.getResources(getTargetLocation(location));
        }
    }
}
