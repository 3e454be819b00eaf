package ru.alrevia.platform.core.support.runtime.hazelcast;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.hazelcast.map.listener.MapListener;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HazelcastHelper Вспомогательный класс для распределённого кэша Hazelcast
 */

public class HazelcastHelper {
    
    private static final Logger LOG = LoggerFactory.getLogger(HazelcastHelper.class);

    public static final String DEFAULT_CACHE_PLATFORM = "platform";

    //Скрытые локальные переменные
    /**
     * Ссылка на сервис кэширования.
     */
    private HazelcastInstance hazelcastInstance;

    /**
     * Кэш
     */
    private IMap<String, Object> cache;

    /**
     * Слушатели и идентификаторы их регистрации в кэше
     */
    private Map<MapListener, String> listenerIds;

    public HazelcastHelper(HazelcastInstance hazelcastInstance) {
        this(hazelcastInstance, DEFAULT_CACHE_PLATFORM); // Кэш по-умолчанию
    }

    public HazelcastHelper(final HazelcastInstance hazelcastInstance, final String cacheName) {
        this(hazelcastInstance, cacheName, null, true);
    }

    public HazelcastHelper(final HazelcastInstance hazelcastInstance, final List<MapListener> listeners) {
        this(hazelcastInstance, DEFAULT_CACHE_PLATFORM, listeners, true);
    }

    public HazelcastHelper(final HazelcastInstance hazelcastInstance, final String cacheName, final List<MapListener> listeners, final boolean activateListeners) {
        LOG.debug("HazelcastHelper initialization for cache " + cacheName);
        this.hazelcastInstance = hazelcastInstance;
        this.cache = hazelcastInstance.getMap(cacheName);
        this.listenerIds = new HashMap<>();
        if (listeners != null && listeners.size() > 0) {
            if (activateListeners) {
                listeners.stream().forEach(l -> listenerIds.put(l, this.cache.addEntryListener(l, true)));
            } else {
                listeners.stream().forEach(l -> listenerIds.put(l, null));
            }
        }
    }

    public void destroy() {
        LOG.debug("HazelcastHelper destroy actions for cache " + cache.getName());
        if (listenerIds != null && listenerIds.size() > 0) {
            Collection<String> ids = listenerIds.values();
            ids.stream().filter(id -> id != null).forEach(id -> cache.removeEntryListener(id));
        }
    }

    /**
     * Получение значения из кэша. Ключ должен быть полностью уникальным для всего кэша.
     *
     * @param key Составной ключ
     * @return Значение по ключу из кэша.
     */
    public Object get(final String key) {
        return cache.get(key);
    }

    /**
     * Добавление в кэш по ключу указанного значения. Ключ должен быть полностью уникальным для всего кэша.
     *
     * @param key   Составной ключ
     * @param value Добавляемое значение
     */
    public void put(final String key, final Object value) {
        cache.put(key, value);
    }

    public void put(final String key, final Object value, long ttl) {
        cache.put(key, value, ttl, TimeUnit.SECONDS);
    }

    public void put(final String key, final Object value, final long ttl, TimeUnit ttlTimeUnit) {
        cache.put(key, value, ttl, ttlTimeUnit);
    }

    /**
     * Удаление из кэша значения.
     *
     * @param key Составной ключ
     */
    public void remove(final String key) {
        cache.remove(key);
    }

    /**
     * Регистрирует в кэше слушателей, которые ещё не были активированы.
     */
    public void activateListeners() {
        if (listenerIds != null && listenerIds.size() > 0) {
            for (MapListener l : listenerIds.keySet()) {
                if (listenerIds.get(l) == null) {
                    listenerIds.put(l, cache.addEntryListener(l, true));
                }
            }
        }
    }

    public void addListener(MapListener listener) {
        listenerIds.put(listener, cache.addEntryListener(listener, true));
    }

    public void removeListener(MapListener listener) {
        if (listenerIds.containsKey(listener)) {
            String id = listenerIds.get(listener);
            if (id != null) {
                cache.removeEntryListener(id);
            }
        } else {
            throw new IllegalArgumentException("Listener not registered");
        }
    }

    public HazelcastInstance getHazelcastInstance() {
        return hazelcastInstance;
    }

    public void setHazelcastInstance(HazelcastInstance hazelcastInstance) {
        this.hazelcastInstance = hazelcastInstance;
    }
}
