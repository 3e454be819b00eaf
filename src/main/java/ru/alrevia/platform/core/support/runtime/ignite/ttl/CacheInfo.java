package ru.alrevia.platform.core.support.runtime.ignite.ttl;

import java.io.Serializable;

/**
 * The time to live of one key of an Ignite cache, kept in the TTL cache under {@link #getName()}.
 */
public class CacheInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String cacheName;
    private String key;
    private long timeToLive;
    private long timeStart;

    /** The key of this entry in the TTL cache: one per cache and key. */
    public String getName() {
        return cacheName + ":" + key;
    }

    public void setCacheName(String cacheName) {
        this.cacheName = cacheName;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setTimeToLive(long timeToLive) {
        this.timeToLive = timeToLive;
    }

    public void setTimeStart(long timeStart) {
        this.timeStart = timeStart;
    }
}
