/*
 * Rewrites string property values of each configuration passing through Configuration Admin,
 * replacing placeholders of the form $pid{name} with the value of property name in the
 * configuration stored under pid. Values that are not strings are left untouched. For a string,
 * each placeholder match is looked up through the bound ConfigurationAdmin and substituted into a
 * working copy, which is then written back under the same key. A lookup that finds no properties,
 * a null value or an array value, or that fails with IOException, leaves that placeholder as
 * written.
 */
package ru.alrevia.platform.base.config;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ConfigurationPlugin;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(
        service = ConfigurationPlugin.class,
        immediate = true,
        property = {
                "service.cmRanking:Integer=100",
                "config.plugin.id=ConfigLookupConfigurationPlugin"
        }
)
public class ConfigLookupConfigurationPlugin implements ConfigurationPlugin {

    private static final Logger log = LoggerFactory.getLogger(ConfigLookupConfigurationPlugin.class);

    // Mandatory, so the component is not activated and no configuration is rewritten until a
    // ConfigurationAdmin service is bound.
    @Reference(
            cardinality = ReferenceCardinality.MANDATORY
    )
    protected ConfigurationAdmin configurationAdmin;


    @Override
    public void modifyConfiguration(ServiceReference<?> reference,
                                    Dictionary<String, Object> properties) {
        Enumeration<String> keys = properties.keys();
        while (keys.hasMoreElements()) {
            String key = keys.nextElement();
            Object val = properties.get(key);
            if (val instanceof String) {

                String text = (String) val;
                String newValue = text;

                Pattern pattern;
                Matcher matcher;

                // placeholders of the form $pid{propertyName}
                pattern = Pattern.compile("\\$([^\\{\\}])+\\{.+?\\}");

                // Matching runs over the original text while replacements go into newValue, so a
                // substituted value that itself contains a placeholder is not expanded again. For
                // example, "jdbc:$db.main{host}:5432" yields the match "$db.main{host}".
                matcher = pattern.matcher(text);
                while (matcher.find()) {
                    log.debug("FOUND :: " + text.substring(matcher.start(), matcher.end()));
                    String placeholder = text.substring(matcher.start(), matcher.end());
                    // The pid is everything between the leading $ and the first {, and the
                    // property name is everything up to the first }; for "$db.main{host}" these
                    // are "db.main" and "host".
                    String pid = placeholder.substring(1, placeholder.indexOf("{"));
                    String propName = placeholder.substring(placeholder.indexOf("{") + 1, placeholder.indexOf("}"));
                    log.debug("PARSED :: " + pid + ":" + propName);
                    try {
                        // Under Configuration Admin rules, a pid with no stored configuration
                        // yields a new one whose properties are null, which the null check below
                        // turns into no replacement.
                        Configuration conf = configurationAdmin.getConfiguration(pid, null);
                        if (conf != null) {
                            Dictionary<String, Object> props = conf.getProperties();
                            if (props != null) {
                                Object value = props.get(propName);
                                log.debug("VALUE :: " + placeholder + " = " + value);
                                if (value != null && !value.getClass().isArray()) {
                                    // Scalar values are inserted in their string form; array values
                                    // leave the placeholder as written. replace swaps every
                                    // occurrence of the same placeholder at once.
                                    newValue = newValue.replace(placeholder, String.valueOf(value));
                                    log.debug("NEW VALUE :: " + placeholder + " = " + newValue);
                                }
                            }
                        }
                    } catch (IOException e) {
                        log.error("Error with pid: " + pid, e);
                    }

                }

                properties.put(key, newValue);

            }
        }
    }
}
