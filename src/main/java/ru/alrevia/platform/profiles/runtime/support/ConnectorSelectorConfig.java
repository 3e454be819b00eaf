/*
 * Parses the selector's JSON descriptor into property names, ordered patterns and option flags,
 * and builds the pinned config for a preferred connector. The JSON constructor fills each part
 * independently and ignores anything malformed, so a field keeps its initial value when its key is
 * absent or has the wrong type. ConnectorSelector obtains instances through of(), and
 * ConnectorMatcher.select through forPreferredConnector. Fields are package-private so
 * forPreferredConnector can set them directly; everything else reads them through the getters.
 */
package ru.alrevia.platform.profiles.runtime.support;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import ru.alrevia.platform.base.support.CommonUtils;
import ru.alrevia.platform.base.support.JSONUtils;

/**
 * Runtime view of the routing descriptor consumed by {@link ConnectorSelector} /
 * {@link ConnectorMatcher}: the connector {@link #properties property names}, ordered
 * {@link #patterns matching patterns}, and the {@code options} object.
 */
public class ConnectorSelectorConfig {

    /** JSON field names of the routing descriptor. */
    public interface FIELDS {
        String PROPERTIES = "properties";
        String PATTERNS = "patterns";
        String OPTIONS = "options";
        String OPTION_FAIL_BACK_TO_LEGACY = "fail-back-to-legacy-router";
        String OPTION_USE_THE_ONLY_CONNECTOR = "use-the-only-connector";
        String CONNECTOR_PREFERRED_AS_MANDATORY = "connector-preferred-as-mandatory";
        String OPTION_USE_DEFAULT_CONNECTOR = "use-default-connector";
        String OPTION_ALLOW_ALL_STARS_PATTERN = "allow-all-stars-pattern";
        String OPTION_TREAT_NO_PROPERTY_AS_ANY = "treat-no-property-as-any";
    }

    /**
     * Property i names the value compared with segment i of every pattern; the JSON constructor
     * assigns these lists only from parsable "properties" and "patterns" arrays.
     */
    List<String> properties;
    List<String> patterns;

    /**
     * All switches default to on, so an options object only needs to list what it turns off.
     */
    boolean failBackToLegacyRouter = true;
    boolean useTheOnlyConnector = true;
    /**
     * Tri-state: null means the descriptor said nothing, which select treats like false.
     */
    Boolean connectorPreferredAsMandatory = null;
    boolean useDefaultConnector = true;
    boolean allowAllStarsPattern = true;
    boolean treatNoPropertyAsAny = true;

    public ConnectorSelectorConfig() {
        this.properties = new ArrayList<>();
        this.patterns = new ArrayList<>();
    }

    public ConnectorSelectorConfig(String jsonData) {
        // Gson reads each array into an ArrayList<String>; a parse failure is swallowed and leaves
        // the field unchanged.
        JsonObject config = JSONUtils.getJsonRootObject(jsonData);
        Gson gson = new Gson();
        Type listType = new TypeToken<ArrayList<String>>() {}.getType();
        if (config.has(FIELDS.PROPERTIES)) {
            try {
                this.properties = gson.fromJson(config.get(FIELDS.PROPERTIES), listType);
            } catch (Exception e) {
                // nothing really
            }
        }
        if (config.has(FIELDS.PATTERNS)) {
            try {
                this.patterns = gson.fromJson(config.get(FIELDS.PATTERNS), listType);
            } catch (Exception e) {
                // nothing really
            }
        }
        if (config.has(FIELDS.OPTIONS)) {
            JsonElement je = config.get(FIELDS.OPTIONS);
            // A non-object options value is ignored entirely, leaving every option at its default.
            if (je.isJsonObject()) {
                JsonObject options = je.getAsJsonObject();
                if (options.has(FIELDS.OPTION_FAIL_BACK_TO_LEGACY)) {
                    try {
                        this.failBackToLegacyRouter = options.get(FIELDS.OPTION_FAIL_BACK_TO_LEGACY).getAsBoolean();
                    } catch (Exception e) {
                        // nothing really
                    }
                }
                if (options.has(FIELDS.OPTION_USE_DEFAULT_CONNECTOR)) {
                    try {
                        this.useDefaultConnector = options.get(FIELDS.OPTION_USE_DEFAULT_CONNECTOR).getAsBoolean();
                    } catch (Exception e) {
                        // nothing really
                    }
                }
                if (options.has(FIELDS.OPTION_USE_THE_ONLY_CONNECTOR)) {
                    try {
                        this.useTheOnlyConnector = options.get(FIELDS.OPTION_USE_THE_ONLY_CONNECTOR).getAsBoolean();
                    } catch (Exception e) {
                        // nothing really
                    }
                }
                if (options.has(FIELDS.CONNECTOR_PREFERRED_AS_MANDATORY)) {
                    try {
                        // The only place outside forPreferredConnector where this flag becomes
                        // non-null.
                        this.connectorPreferredAsMandatory = options.get(FIELDS.CONNECTOR_PREFERRED_AS_MANDATORY).getAsBoolean();
                    } catch (Exception e) {
                        // nothing really
                    }
                }
                if (options.has(FIELDS.OPTION_ALLOW_ALL_STARS_PATTERN)) {
                    try {
                        this.allowAllStarsPattern = options.get(FIELDS.OPTION_ALLOW_ALL_STARS_PATTERN).getAsBoolean();
                    } catch (Exception e) {
                        // nothing really
                    }
                }
                if (options.has(FIELDS.OPTION_TREAT_NO_PROPERTY_AS_ANY)) {
                    try {
                        this.treatNoPropertyAsAny = options.get(FIELDS.OPTION_TREAT_NO_PROPERTY_AS_ANY).getAsBoolean();
                    } catch (Exception e) {
                        // nothing really
                    }
                }
            }

        }

    }

    public static ConnectorSelectorConfig of(String jsonData) {
        // Input failing CommonUtils.isValid gives the all-defaults config with empty lists,
        // without attempting a parse.
        if (!CommonUtils.isValid(jsonData)) {
            return new ConnectorSelectorConfig();
        }
        return new ConnectorSelectorConfig(jsonData);
    }

    /**
     * Builds a pinned config from a preferred-connector descriptor: an object mapping property
     * names to values ({@code {"type":"ccn1","location":"sm"}}). The values are joined into a single
     * pattern, and the on-connector properties are derived from the same descriptor — so the pinned
     * connector must match <em>every</em> given property. The returned config also carries these
     * properties, which lets the matcher resolve the pattern against the actual connectors.
     *
     * @param descriptor valid JSON object containing the preferred-connector descriptor
     * @return pinned config, or null if no value in the descriptor
     */
    public static ConnectorSelectorConfig forPreferredConnector(String descriptor) {
        JsonObject preferredConnectorDescriptor = JSONUtils.getJsonRootObject(descriptor);
        ConnectorSelectorConfig result = new ConnectorSelectorConfig();
        List<String> patternItems = new ArrayList<>();
        // Entry order drives both lists together, so properties[i] and pattern segment i always
        // come from the same key; non-primitive values (objects, arrays, JSON null) are skipped
        // for both. Example: {"type":"ccn1","location":"sm"} gives properties [type, location] and
        // pattern "ccn1:sm".
        for (Map.Entry<String, JsonElement> entry : preferredConnectorDescriptor.entrySet()) {
            if (!entry.getValue().isJsonPrimitive()) {
                continue;
            }
            result.properties.add(entry.getKey());
            patternItems.add(entry.getValue().getAsJsonPrimitive().getAsString());
        }
        // Joined with ":" to mirror the split the matcher performs on each pattern.
        String pattern = patternItems.stream().collect(Collectors.joining(":"));
        if (!CommonUtils.isValid(pattern)) {
            return null;
        }
        result.patterns.add(pattern);
        // Every fallback is switched off so this config stands for an exact pin; of these options,
        // findByPatterns consults only allowAllStarsPattern.
        result.failBackToLegacyRouter = false;
        result.useDefaultConnector = false;
        result.useTheOnlyConnector = false;
        result.connectorPreferredAsMandatory = true;
        result.allowAllStarsPattern = false;
        result.treatNoPropertyAsAny = false;
        return result;
    }

    public List<String> getProperties() {
        return properties;
    }

    public List<String> getPatterns() {
        return patterns;
    }

    public boolean isFailBackToLegacyRouter() {
        return failBackToLegacyRouter;
    }

    public boolean isUseTheOnlyConnector() {
        return useTheOnlyConnector;
    }

    public Boolean getConnectorPreferredAsMandatory() {
        return connectorPreferredAsMandatory;
    }

    public boolean isUseDefaultConnector() {
        return useDefaultConnector;
    }

    public boolean isAllowAllStarsPattern() {
        return allowAllStarsPattern;
    }

    public boolean isTreatNoPropertyAsAny() {
        return treatNoPropertyAsAny;
    }

}
