/*
 * Checks that immutable properties registered for a pid are merged once into that pid's stored
 * configuration. They are then forced over every configuration delivered for the pid. This holds
 * whether they are registered directly with add or by DefaultPropertiesProviderWithImmutables
 * through the collector service it looks up.
 */
package ru.alrevia.platform.base.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

class ImmutablesConfigurationPluginTest {

    /**
     * A plugin whose ConfigurationAdmin hands out the given configuration for "my.pid".
     */
    static ImmutablesConfigurationPlugin plugin(Configuration conf) throws Exception {
        ConfigurationAdmin admin = mock(ConfigurationAdmin.class);
        when(admin.getConfiguration("my.pid")).thenReturn(conf);
        ImmutablesConfigurationPlugin plugin = new ImmutablesConfigurationPlugin();
        plugin.configurationAdmin = admin;
        return plugin;
    }

    /**
     * A delivered dictionary carries the pid under SERVICE_PID, which is how the plugin matches
     * it; "mode" is the value the immutables should override.
     */
    static Dictionary<String, Object> delivered(String mode) {
        Dictionary<String, Object> props = new Hashtable<>();
        props.put(Constants.SERVICE_PID, "my.pid");
        props.put("mode", mode);
        return props;
    }

    @Test
    void addWritesTheImmutablesOnceAndEveryDeliveryIsOverwritten() throws Exception {
        Dictionary<String, Object> stored = new Hashtable<>();
        stored.put("other", "kept");
        Configuration conf = mock(Configuration.class);
        when(conf.getProperties()).thenReturn(stored);
        ImmutablesConfigurationPlugin plugin = plugin(conf);

        ImmutablesImpl immutables = new ImmutablesImpl();
        immutables.setProperties(Map.of("mode", "strict"));
        immutables.setPid("my.pid");
        // Adding the same immutables twice must still write the stored configuration only once.
        plugin.add(immutables);
        plugin.add(immutables);

        ArgumentCaptor<Dictionary<String, Object>> updated = ArgumentCaptor.captor();
        // The stored configuration is rebound to location "?". Its single update keeps the
        // existing "other" property alongside the immutable "mode".
        verify(conf).setBundleLocation("?");
        verify(conf, times(1)).update(updated.capture());
        assertEquals("strict", updated.getValue().get("mode"));
        assertEquals("kept", updated.getValue().get("other"));

        // A delivery asking for "lax" comes out as the immutable "strict".
        Dictionary<String, Object> props = delivered("lax");
        plugin.modifyConfiguration(null, props);
        assertEquals("strict", props.get("mode"));
    }

    @Test
    void providerWithImmutablesRegistersWithTheCollectorService() throws Exception {
        Configuration conf = mock(Configuration.class);
        ImmutablesConfigurationPlugin plugin = plugin(conf);
        // A generic interface mock needs an unchecked cast.
        @SuppressWarnings("unchecked")
        ServiceReference<ImmutablesCollector> ref = mock(ServiceReference.class);
        BundleContext context = mock(BundleContext.class);
        when(context.getServiceReference(ImmutablesCollector.class)).thenReturn(ref);
        when(context.getService(ref)).thenReturn(plugin);

        // Defaults say mode "lax" and immutables say "strict". The constructor finds the collector
        // through the context, which is the plugin here. It registers the immutables and then
        // releases the service with ungetService.
        new DefaultPropertiesProviderWithImmutables("my.pid", context, Map.of("mode", "lax"), Map.of("mode", "strict"));

        verify(conf).update(any());
        verify(context).ungetService(ref);
        Dictionary<String, Object> props = delivered("lax");
        plugin.modifyConfiguration(null, props);
        assertEquals("strict", props.get("mode"));
    }
}
