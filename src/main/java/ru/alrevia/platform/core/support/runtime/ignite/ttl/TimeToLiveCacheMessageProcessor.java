/*
 * Schedules removal of Ignite cache entries after a time-to-live carried in message headers.
 * process stores each entry's target cache, key, TTL and start time as a record in a bookkeeping
 * Ignite cache, and adds a matching key to an in-memory timeout map polled on a single-threaded
 * scheduler. When the map evicts a key, the record is read back; if the TTL has elapsed, both the
 * target entry and the record are removed, otherwise the key is queued again. doStart must run
 * before process, since it creates the cache, the executor and the map. restoreTimeoutMapFromCache
 * rebuilds the map from the bookkeeping cache at start and when a cluster member leaves.
 */
package ru.alrevia.platform.core.support.runtime.ignite.ttl;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.camel.support.DefaultTimeoutMap;
import org.apache.camel.support.component.PropertyConfigurerSupport;
import org.apache.camel.support.service.ServiceHelper;
import org.apache.camel.util.StopWatch;
import org.apache.camel.util.TimeUtils;
import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.binary.BinaryObject;
import org.apache.ignite.cache.query.ScanQuery;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.platform.core.support.runtime.ignite.IgniteCacheCreator;

public class TimeToLiveCacheMessageProcessor implements Processor {

    private static final Logger LOG = LoggerFactory.getLogger(TimeToLiveCacheMessageProcessor.class);
    public static final String EXECUTOR_NAME = "TimeToLiveCacheKeyTimeoutChecker";
    public static final String CACHE_NAME_ALREVIA_TTL = "alrevia.ttl.cache.name";
    public static final String HEADER_CAMEL_IGNITE_CACHE_KEY = "CamelIgniteCacheKey";
    public static final String HEADER_IGNITE_CACHE_NAME = "CamelIgniteCacheName";
    public static final String HEADER_IGNITE_TTL = "CamelIgniteTTL";
    public static final String PROPERTIES_CACHE_NAME = "cacheName";
    public static final String PROPERTIES_KEY = "key";
    public static final String PROPERTIES_TIME_TO_LIVE = "timeToLive";
    public static final String PROPERTIES_TIME_START = "timeStart";

    private ScheduledExecutorService timeoutCheckerExecutorService;

    /**
     * Poll period of the timeout map in milliseconds; it is read only in doStart, so changing it
     * afterwards does not affect a running map.
     */
    private long completionTimeoutCheckerInterval = 1000L;
    /**
     * Taken only around each purge of the timeout map; process and restore do not acquire it.
     */
    private volatile Lock lock = new ReentrantLock();
    private CamelContext camelContext;
    /**
     * Keys are bookkeeping-cache keys; values are start times as decimal strings, which onEviction
     * ignores in favour of the stored record.
     */
    private TimeoutMap<String, String> timeoutMap;

	private IgniteCacheCreator igniteCacheCreator;

	private Ignite ignite;

	/**
	 * Bookkeeping cache of TTL records, the durable copy from which the in-memory timeout map is
	 * rebuilt.
	 */
	private IgniteCache<String, CacheInfo> cache;
	
	/**
	 * Scans all keys in binary form first, then reads each record as a BinaryObject, so fields are
	 * taken by name rather than by deserialising a record.
	 */
	public void restoreTimeoutMapFromCache() throws Exception {
		Set<String> keys = new HashSet<String>();		
		cache.withKeepBinary().query(new ScanQuery<>(null)).forEach(entry -> keys.add((String) entry.getKey()));
				
    	if (keys.isEmpty()) {
    		return;
    	}
    	
    	StopWatch watch = new StopWatch();
    	LOG.trace("Starting restoring CompletionTimeout for {} existing exchanges from the message...", keys.size());
    	
		for (String key : keys) {		
				BinaryObject cacheInfo = (BinaryObject) cache.withKeepBinary().get(key);
				// The entry may have been removed since the scan, so there is nothing to restore.
				if (cacheInfo == null) {
					continue;
				}
				long timeout = cacheInfo.field(PROPERTIES_TIME_TO_LIVE);
				long timeStart = cacheInfo.field(PROPERTIES_TIME_START);
				
				long now = System.currentTimeMillis();
				
				// Example: timeStart 10000, timeout 5000, now 16000 gives 6000 >= 5000, so the
				// target entry and its record are removed.
				if (now - timeStart >= timeout) {
					String cacheName = (String) cacheInfo.field(PROPERTIES_CACHE_NAME);
					String realKey = (String) cacheInfo.field(PROPERTIES_KEY);
					
					ignite.cache(cacheName).remove(realKey);
					cache.remove(key);
				}
					
				// Checked independently of the expiry test, so a record just removed above is also
				// queued; its later eviction then finds no record and returns.
				if (timeout > 0) {
	                if (LOG.isTraceEnabled()) {
	                    LOG.trace("Restoring CompletionTimeout for exchangeId: {} with timeout: {} millis.", key, timeout);
	                }
	
	                // The key is queued with now as its start, so a record restored at 16000 with
	                // timeout 5000 is next evicted around 21000 and is then judged against its
	                // stored timeStart.
	                addExchangeToTimeoutMap(key, now, timeout);
	            }			
		}
		
        // The count is the size of the whole map, which may include keys that were already queued
        // before this call.
        LOG.info("Restored {} CompletionTimeout conditions in the TimeoutChecker in {}", timeoutMap.size(), TimeUtils.printDuration(watch.taken()));
		
	}

    private void addExchangeToTimeoutMap(String key, long startTime, long timeout) {
        timeoutMap.put(key, String.valueOf(startTime), timeout);
    }

    /**
     * Order matters: the map needs the executor, and the restore needs both the cache and the map,
     * all before the map is started and begins polling.
     */
    public void doStart() throws Exception {
        if (ignite == null) {
            ignite = igniteCacheCreator.getIgniter().getIgnite();
        }

        // The bookkeeping cache is created through the creator before it is looked up by name.
        igniteCacheCreator.create(CACHE_NAME_ALREVIA_TTL);
        cache = ignite.cache(CACHE_NAME_ALREVIA_TTL);

        timeoutCheckerExecutorService = camelContext.getExecutorServiceManager().newSingleThreadScheduledExecutor(this, EXECUTOR_NAME);
        timeoutMap = new TimeoutMap<>(getTimeoutCheckerExecutorService(),
                completionTimeoutCheckerInterval);
        restoreTimeoutMapFromCache();
        ServiceHelper.startService(timeoutMap);
    }

    public void doStop() throws Exception {
        // The map is stopped before its executor is shut down, so polling ends first.
        ServiceHelper.stopService(timeoutMap);
        camelContext.getExecutorServiceManager().shutdown(timeoutCheckerExecutorService);
        timeoutCheckerExecutorService = null;
    }

    public ScheduledExecutorService getTimeoutCheckerExecutorService() {
        return timeoutCheckerExecutorService;
    }

    public void setIgniteCacheCreator(IgniteCacheCreator igniteCacheCreator) {
        this.igniteCacheCreator = igniteCacheCreator;
    }

    /**
     * Sets the check interval for completion timeout in milliseconds (default 1000)
     */
    public void setCompletionTimeoutCheckerInterval(long completionTimeoutCheckerInterval) {
        this.completionTimeoutCheckerInterval = completionTimeoutCheckerInterval;
    }

    public void setCamelContext(CamelContext camelContext) {
        this.camelContext = camelContext;
    }

    @Override
    public void process(Exchange exchange) throws Exception {
		String key = (String) exchange.getMessage().getHeader(HEADER_CAMEL_IGNITE_CACHE_KEY);
    	String cacheName = (String) exchange.getMessage().getHeader(HEADER_IGNITE_CACHE_NAME);
    	Object ttl = exchange.getMessage().getHeader(HEADER_IGNITE_TTL);    	

    	// The TTL header goes through the Camel context's property conversion to a Duration and
    	// then to milliseconds.
    	long millis = PropertyConfigurerSupport.property(camelContext, Duration.class, ttl).toMillis();
    	
    	CacheInfo cacheInfo = new CacheInfo();
    	cacheInfo.setCacheName(cacheName);
    	cacheInfo.setKey(key);
    	cacheInfo.setTimeToLive(millis);
    	
    	long now = System.currentTimeMillis();
    	
    	cacheInfo.setTimeStart(now);
    	
		cache.put(cacheInfo.getName(), cacheInfo); // kept in the cache so the timeout map can be restored after a failure

		// The same now is used as the record's timeStart, so the map and the record agree on the
		// start.
		addExchangeToTimeoutMap(cacheInfo.getName(), now, millis);
		
        // remove headers		
		exchange.getMessage().removeHeader(HEADER_IGNITE_CACHE_NAME);
		// Only the cache name and TTL headers are removed; the key header stays on the message.
		exchange.getMessage().removeHeader(HEADER_IGNITE_TTL);
    }

    /**
     * A timeout map whose purge runs under the processor's lock and whose single listener handles
     * evictions.
     */
    private final class TimeoutMap<T, B> extends DefaultTimeoutMap<String, String> {

        private TimeoutMap(ScheduledExecutorService executor, long requestMapPollTimeMillis) {
            super(executor, requestMapPollTimeMillis);
            addListener(this::onEviction);
        }

        @Override
        protected void purge() {
            // If the lock were null, no purge would run at all.
            if (TimeToLiveCacheMessageProcessor.this.lock != null) {
                TimeToLiveCacheMessageProcessor.this.lock.lock();
                try {
                    super.purge();
                } finally {
                    TimeToLiveCacheMessageProcessor.this.lock.unlock();
                }
            }
        }

        private void onEviction(Listener.Type type, String key, String time) {
        	// Only evictions matter; all other listener event types are ignored.
        	if (type != Listener.Type.Evict)
        		return;
        	
            log.debug("Timeout triggered for key: {}", key);
            
        	BinaryObject cacheInfo = (BinaryObject) cache.withKeepBinary().get(key);
        	
        	if (cacheInfo == null) {
        		return;
        	}
        	
        	String cacheName = (String) cacheInfo.field(PROPERTIES_CACHE_NAME);
        	String realKey = (String) cacheInfo.field(PROPERTIES_KEY);
        	long timeout = cacheInfo.field(PROPERTIES_TIME_TO_LIVE);
        	long timeStart = cacheInfo.field(PROPERTIES_TIME_START);
        	
        	long now = System.currentTimeMillis();
        	
        	// Example: start 10000, TTL 5000, evicted at 14900 gives 4900 < 5000, so the key is
        	// queued again with the full 5000 counted from now and is checked again near 19900.
        	if (now - timeStart >= timeout) {
    			ignite.cache(cacheName).remove(realKey);
    			cache.remove(key);
        	} else
        		addExchangeToTimeoutMap(key, timeStart, timeout);
        }
    }
}
