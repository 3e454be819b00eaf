/*
 * Listens for cluster membership changes on a Hazelcast instance and, when a member leaves, asks
 * the time-to-live processor to rebuild its timeout map from the shared Ignite bookkeeping cache.
 * Registration happens as a side effect of setHazelcastInstance, so the processor should be set
 * before any member can leave.
 */
package ru.alrevia.platform.core.support.runtime.ignite.ttl;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.MemberAttributeEvent;
import com.hazelcast.core.MembershipEvent;
import com.hazelcast.core.MembershipListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DisconnectedMembershipListener implements MembershipListener {
	
	protected static final Logger log = LoggerFactory.getLogger(DisconnectedMembershipListener.class);
	
	private TimeToLiveCacheMessageProcessor timeToLiveCacheMessageProcessor;

	@Override
    public void memberAdded(MembershipEvent membershipEvent) {
    }

    @Override
    public void memberRemoved(MembershipEvent membershipEvent) {
    	// Any failure during the restore is only logged, so it never escapes the membership
    	// callback.
    	try {
	    	timeToLiveCacheMessageProcessor.restoreTimeoutMapFromCache();
    	} catch (Exception e) {
    		log.error("Can't restore Timeout from Aggregator. Please restart bundle.", e);
    	}
    }

    @Override
    public void memberAttributeChanged(MemberAttributeEvent memberAttributeEvent) {
    }

    /**
     * Registers this listener with the instance's cluster; the instance itself is not stored.
     */
    public void setHazelcastInstance(HazelcastInstance hazelcastInstance) {
        hazelcastInstance.getCluster().addMembershipListener(this);
    }

	public void setTimeToLiveCacheMessageProcessor(TimeToLiveCacheMessageProcessor timeToLiveCacheMessageProcessor) {
		this.timeToLiveCacheMessageProcessor = timeToLiveCacheMessageProcessor;
	}
    
}
