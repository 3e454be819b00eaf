/*
 * Checks that the plugin replaces "$name{key}" placeholders in string property values with the
 * key's value from the ConfigurationAdmin configuration of that name. Placeholders whose
 * configuration has no properties, and values that are not strings, are left unchanged.
 */
package ru.alrevia.platform.base.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.Dictionary;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

class ConfigLookupConfigurationPluginTest {

    @Test
    void placeholdersAreReplacedFromTheNamedConfiguration() throws Exception {
        Dictionary<String, Object> db = new Hashtable<>();
        db.put("url", "jdbc:h2:mem:x");
        Configuration dbConf = mock(Configuration.class);
        when(dbConf.getProperties()).thenReturn(db);
        // A mock without stubbing answers null for getProperties, so the "nope" lookup finds
        // nothing to substitute.
        Configuration empty = mock(Configuration.class);
        ConfigurationAdmin admin = mock(ConfigurationAdmin.class);
        when(admin.getConfiguration("db", null)).thenReturn(dbConf);
        when(admin.getConfiguration("nope", null)).thenReturn(empty);

        ConfigLookupConfigurationPlugin plugin = new ConfigLookupConfigurationPlugin();
        plugin.configurationAdmin = admin;
        Dictionary<String, Object> props = new Hashtable<>();
        // Two placeholders in one value are both replaced, and the text between them is kept.
        props.put("datasource", "$db{url};user=$db{url}");
        props.put("unresolved", "$nope{url}");
        // An Integer value, which the plugin must pass through untouched.
        props.put("port", 8080);

        // The service reference is null; only the dictionary matters here.
        plugin.modifyConfiguration(null, props);

        assertEquals("jdbc:h2:mem:x;user=jdbc:h2:mem:x", props.get("datasource"));
        assertEquals("$nope{url}", props.get("unresolved"));
        assertEquals(8080, props.get("port"));
    }
}
