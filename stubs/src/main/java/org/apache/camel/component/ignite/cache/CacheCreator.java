/*
 * Stand-in: the cache-creator hook of a camel-ignite build that Maven Central does not serve (Apache camel-ignite
 * has no such type). 043's IgniteCacheCreator implements it; only the member it implements is here.
 */
package org.apache.camel.component.ignite.cache;

import org.apache.ignite.IgniteCache;

public interface CacheCreator {

    IgniteCache<Object, Object> create(String cacheName);
}
