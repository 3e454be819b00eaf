/*
 * Supplies caches to the Camel Ignite component, taking the node from the injected igniter and
 * getting or creating each named cache with the igniter's shared cache settings.
 */
package ru.alrevia.platform.core.support.runtime.ignite;

import org.apache.camel.component.ignite.cache.CacheCreator;
import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.configuration.CacheConfiguration;

public class IgniteCacheCreator implements CacheCreator {
    
    private IgniteInstanceIgniter igniter;

    private Ignite igniteInstance;
    
    public IgniteInstanceIgniter getIgniter() {
        return igniter;
    }
    
    public void setIgniter(IgniteInstanceIgniter igniter) {
        this.igniter = igniter;
    }

    @Override
    public IgniteCache<Object, Object> create(String cacheName) {
        // The node is looked up on first use, because the igniter holds it only after its start()
        // has run.
        if (igniteInstance == null) {
            igniteInstance =  this.igniter.getIgnite();
        }
        
        CacheConfiguration<Object, Object> cacheConfig = igniter.createCacheConfig(cacheName);
        return igniteInstance.getOrCreateCache(cacheConfig);
    }
}
