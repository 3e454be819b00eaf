/*
 * Starts a real Ignite node on a temporary work directory and hands it to a
 * TimeToLiveCacheMessageProcessor through an IgniteCacheCreator. A Camel exchange carries a cache
 * name, a key and a one-second TTL. The test checks that the key can still be read right after
 * processing and then disappears. Each component is started before the next one that depends on
 * it, and the finally block stops them in reverse order.
 */
package ru.alrevia.platform.core.support.runtime.ignite.ttl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.mockito.Mockito.mock;

import java.nio.file.Path;

import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.camel.support.DefaultExchange;
import org.apache.ignite.IgniteCache;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleContext;

import ru.alrevia.platform.core.support.runtime.ignite.IgniteCacheCreator;
import ru.alrevia.platform.core.support.runtime.ignite.IgniteInstanceIgniter;

class TimeToLiveCacheMessageProcessorTest {

    @TempDir
    Path work;

    @Test
    void aKeyLeavesItsCacheWhenItsTimeToLiveRunsOut() throws Exception {
        // The BundleContext is a plain mock, so only the setters below configure the node.
        IgniteInstanceIgniter igniter = new IgniteInstanceIgniter();
        igniter.setBundleContext(mock(BundleContext.class));
        igniter.setWorkDirectory(work.toString());
        igniter.setPlatformCacheName("platform");
        igniter.setCommonCacheName("common");
        igniter.setRebalanceMode("ASYNC");
        igniter.setCacheMode("PARTITIONED");
        igniter.setAtomicityMode("ATOMIC");
        // Discovery is limited to the loopback interface and a range of ten ports.
        igniter.setAddresses("127.0.0.1:47500..47509");
        // The node must be running before the creator or the processor asks it for a cache.
        igniter.start();
        CamelContext camel = new DefaultCamelContext();
        camel.start();
        IgniteCacheCreator creator = new IgniteCacheCreator();
        creator.setIgniter(igniter);
        TimeToLiveCacheMessageProcessor processor = new TimeToLiveCacheMessageProcessor();
        processor.setIgniteCacheCreator(creator);
        processor.setCamelContext(camel);
        // A short checker interval lets expiry happen well within the five-second poll below.
        processor.setCompletionTimeoutCheckerInterval(100);
        try {
            processor.doStart();
            IgniteCache<Object, Object> cache = creator.create("platform");
            cache.put("k", "v");
            Exchange exchange = new DefaultExchange(camel);
            exchange.getMessage().setHeader(TimeToLiveCacheMessageProcessor.HEADER_IGNITE_CACHE_NAME, "platform");
            exchange.getMessage().setHeader(TimeToLiveCacheMessageProcessor.HEADER_CAMEL_IGNITE_CACHE_KEY, "k");
            exchange.getMessage().setHeader(TimeToLiveCacheMessageProcessor.HEADER_IGNITE_TTL, "1s");
            // The key is put into the cache before processing, so the headers only attach a time
            // to live to an existing entry.
            processor.process(exchange);

            assertEquals("v", cache.get("k"));
            // The processor consumes the TTL header, so it is no longer on the message after
            // processing.
            assertNull(exchange.getMessage().getHeader(TimeToLiveCacheMessageProcessor.HEADER_IGNITE_TTL));
            // Polls at most 50 times, 100 ms apart, for about five seconds. The loop stops as soon
            // as the key is gone.
            for (int i = 0; i < 50 && cache.get("k") != null; i++) {
                Thread.sleep(100);
            }
            assertNull(cache.get("k"));
        } finally {
            // Runs even when an assertion fails, so the Ignite node and the Camel context never
            // outlive the test.
            processor.doStop();
            camel.stop();
            igniter.stop();
        }
    }
}
