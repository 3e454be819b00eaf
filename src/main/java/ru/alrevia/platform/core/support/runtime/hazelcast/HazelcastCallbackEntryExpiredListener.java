/*
 * Forwards expired entries of a Hazelcast map to a Camel endpoint: once registered on a map, each
 * expiry event is sent as a message body to the callback URI given at construction.
 */
package ru.alrevia.platform.core.support.runtime.hazelcast;

import com.hazelcast.core.EntryEvent;
import com.hazelcast.map.listener.EntryExpiredListener;

import org.apache.camel.CamelContext;
import org.apache.camel.ProducerTemplate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HazelcastCallbackEntryExpiredListener implements EntryExpiredListener<String, Object> {
  
  private static final Logger LOG = LoggerFactory.getLogger(HazelcastCallbackEntryExpiredListener.class);
  
  private CamelContext camelContext;
  
  private ProducerTemplate template;
  
  private String callbackUrl;
  
  public HazelcastCallbackEntryExpiredListener(CamelContext camelContext, String callbackUrl) {
    this.camelContext = camelContext;
    this.callbackUrl = callbackUrl;
    this.template = camelContext.createProducerTemplate();
    LOG.debug("HazelcastCallbackEntryExpiredListener initialized for callback " + callbackUrl);
  }
  
  @Override
  public void entryExpired(EntryEvent<String, Object> event) {
    LOG.trace("HazelcastCallbackEntryExpiredListener initialized for callback " + event);
    // The send does not wait for the route to finish, so the Hazelcast event thread returns at
    // once; the EntryEvent object itself becomes the message body.
    template.asyncSendBody(callbackUrl, event);
  }
  
}
