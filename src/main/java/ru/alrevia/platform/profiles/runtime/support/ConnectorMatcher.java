/*
 * Chooses one connector from a candidate list through a fixed chain of checks, working on any
 * connector type through the PropertyReader and supplier callbacks. select drives the chain.
 * resolvePatterns first substitutes source values into the configured patterns. findByPatterns
 * then compares each resolved pattern, segment by segment, with the values getConnectorInfo reads
 * from each connector in config.getProperties() order. The same findByPatterns serves the
 * preferred-connector step, fed with a pinned config built from the descriptor, and every result
 * comes back as a Selection pairing the connector with the Outcome that explains how it was
 * reached.
 */
package ru.alrevia.platform.profiles.runtime.support;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connector-selection algorithm decoupled from camel {@link org.apache.camel.Exchange}.
 *
 * <p>Given a {@link ConnectorSelectorConfig}, a list of candidate connectors,
 * a per-connector property reader and a way to read source message-header
 * values, {@link #select(ConnectorSelectorConfig, List, PropertyReader, Object, Supplier, Function, Supplier)}
 * picks the winning connector following the routing priority order:</p>
 *
 * <ol>
 *   <li>the only connector, if {@code useTheOnlyConnector} and exactly one candidate;</li>
 *   <li>the preferred connector (interactive pinning);</li>
 *   <li>the first pattern (after source-property substitution) that matches one of the candidates;</li>
 *   <li>the default connector, if allowed;</li>
 *   <li>otherwise — not found.</li>
 * </ol>
 */
public final class ConnectorMatcher {

    private static final Logger log = LoggerFactory.getLogger(ConnectorMatcher.class);

    /** Wildcard value usable in connector patterns (matches any property). */
    public static final String PATTERN_ANY = "*";
    /** Substitution marker usable in connector patterns (substituted by source value at runtime). */
    public static final String PATTERN_EQUAL = "=";

    /**
     * Compiled pattern matching strings that consist exclusively of {@code *} and {@code :}
     * — i.e. patterns that would match any connector regardless of configuration.
     */
    private static final Pattern ALL_STARS = Pattern.compile("[*:]+");

    /**
     * Reads a connector property value.
     *
     * @param <T> connector type
     */
    @FunctionalInterface
    public interface PropertyReader<T> {
        /** @return property value, or {@code null} if property is not set */
        String read(T connector, String property);
    }

    /**
     * Outcome of the matcher.
     */
    public enum Outcome {
        /** the only connector was selected (fast path) */
        THE_ONLY_CONNECTOR,
        /** the preferred connector descriptor matched a candidate */
        PREFERRED,
        /** matched via patterns / source values */
        BY_SOURCE,
        /** matched the default connector */
        DEFAULT,
        /** preferred connector was declared mandatory but no candidate matched it */
        PREFERRED_MANDATORY_NOT_FOUND,
        /** nothing found */
        NOT_FOUND;

        /** @return true when a connector was selected (i.e. not {@link #PREFERRED_MANDATORY_NOT_FOUND} or {@link #NOT_FOUND}) */
        public boolean isFound() {
            return this != PREFERRED_MANDATORY_NOT_FOUND && this != NOT_FOUND;
        }
    }

    /**
     * Result of a {@link #select(ConnectorSelectorConfig, List, PropertyReader, Object, Supplier, Function, Supplier)}
     * call.
     *
     * @param <T> connector type
     */
    public static final class Selection<T> {
        private final T connector;
        private final Outcome outcome;

        /**
         * Package-private so only the matcher creates selections; select passes a null connector
         * only with the two not-found outcomes.
         */
        Selection(T connector, Outcome outcome) {
            this.connector = connector;
            this.outcome = outcome;
        }

        /** @return matched connector, or {@code null} if outcome is not found */
        public T getConnector() {
            return connector;
        }

        public Outcome getOutcome() {
            return outcome;
        }
    }

    /**
     * Static utility, never instantiated.
     */
    private ConnectorMatcher() {
    }

    /**
     * Runs the selection algorithm.
     *
     * @param <T> connector type
     * @param config parsed selector config (never {@code null})
     * @param connectors candidate connectors
     * @param properties per-connector property reader
     * @param preferredDescriptor raw value of the preferred-connector header (or {@code null})
     * @param preferredMandatoryFlag per-request
     *     {@link ConnectorSelectorConfig#getConnectorPreferredAsMandatory() mandatory flag}; the
     *     preferred connector is mandatory when either this flag or the config flag is {@code true}
     * @param sourceValue function returning a source-property value (or {@code null})
     * @param defaultConnector provider for the default connector
     * @return selection result; never null
     */
    public static <T> Selection<T> select(
            ConnectorSelectorConfig config,
            List<T> connectors,
            PropertyReader<T> properties,
            Object preferredDescriptor,
            Supplier<Boolean> preferredMandatoryFlag,
            Function<String, Object> sourceValue,
            Supplier<T> defaultConnector
    ) {
        // Checked before any preferred descriptor, so with use-the-only-connector on, a single
        // candidate wins even when a different connector is pinned as mandatory.
        if (config.isUseTheOnlyConnector() && connectors.size() == 1) {
            return new Selection<>(connectors.get(0), Outcome.THE_ONLY_CONNECTOR);
        }

        if (preferredDescriptor != null) {
            try {
                // The descriptor's toString() must be a JSON object; a parse failure and an empty
                // descriptor both land in the catch below, are logged, and then count as a miss.
                ConnectorSelectorConfig preferredConfig =
                        ConnectorSelectorConfig.forPreferredConnector(preferredDescriptor.toString());
                if (preferredConfig == null) {
                    throw new IllegalArgumentException("Preferred connector descriptor has no values");
                }
                // Pinned patterns are passed as-is, without resolvePatterns, so no source
                // substitution happens for them; the pinned config's allow-all-stars-pattern=false
                // makes a wildcard-only descriptor match nothing.
                T result = findByPatterns(preferredConfig,
                        new ArrayList<>(preferredConfig.getPatterns()), connectors, properties);
                if (result != null) {
                    return new Selection<>(result, Outcome.PREFERRED);
                }
            } catch (Exception e) {
                log.warn("Invalid preferred connector format", e);
            }
            // Reached on any preferred miss or error, and only here is the per-request supplier
            // evaluated. Either that flag or the selector's own config flag (not the pinned
            // config's) makes the pin mandatory, with null counting as false; otherwise selection
            // falls through to the source patterns as if no preference had been given.
            Boolean mandatory = preferredMandatoryFlag.get();
            Boolean configMandatory = config.getConnectorPreferredAsMandatory();
            if ((mandatory != null && mandatory) || (configMandatory != null && configMandatory)) {
                return new Selection<>(null, Outcome.PREFERRED_MANDATORY_NOT_FOUND);
            }
        }

        // Example: properties [type, location], header type=ccn1, no location header,
        // treat-no-property-as-any on; pattern "=:=" resolves to "ccn1:*" and matches the first
        // connector whose type is ccn1.
        T result = findByPatterns(config, resolvePatterns(config, sourceValue), connectors, properties);
        if (result != null) {
            return new Selection<>(result, Outcome.BY_SOURCE);
        }
        // The default supplier is only called when the option allows it, and a null default still
        // ends in NOT_FOUND.
        if (config.isUseDefaultConnector()) {
            result = defaultConnector.get();
            if (result != null) {
                return new Selection<>(result, Outcome.DEFAULT);
            }
        }
        return new Selection<>(null, Outcome.NOT_FOUND);
    }

    /**
     * Resolves the source-property values once and substitutes them into every pattern, yielding
     * the concrete patterns to match against. A property that yields no value is substituted with
     * {@code ""}, unless {@code treat-no-property-as-any} is on, in which case it becomes the wildcard {@code "*"}.
     * Resolving this up front means the per-connector loop never re-queries the source.
     */
    public static List<String> resolvePatterns(ConnectorSelectorConfig config, Function<String, Object> sourceValue) {
        List<String> result = new ArrayList<>();
        List<String> values = new ArrayList<>();
        // values holds one entry per property, in property order, so index i lines up with segment
        // i of every pattern.
        for (String property : config.getProperties()) {
            Object value = sourceValue.apply(property);
            if (value == null) {
                if (config.isTreatNoPropertyAsAny()) {
                    values.add(PATTERN_ANY);
                    continue;
                }
                values.add("");
                continue;
            }
            values.add(value.toString());
        }
        for (String pattern : config.getPatterns()) {
            result.add(resolvePattern(pattern, values));
        }
        return result;
    }

    /**
     * Substitutes the source-property values into one pattern, replacing each {@code "="}
     * segment with the value at the same position.
     */
    static String resolvePattern(String pattern, List<String> values) {
        // Only a segment that is exactly "=" is replaced, so "a=b" stays literal. Example: "=:sm"
        // with values [ccn1, *] becomes "ccn1:sm".
        String[] splitted = pattern.split(":", -1);
        for (int i = 0; i < splitted.length; i++) {
            if (PATTERN_EQUAL.equals(splitted[i])) {
                splitted[i] = values.get(i);
            }
        }
        return String.join(":", splitted);
    }

    /**
     * Walks the already-resolved patterns and returns the first connector that
     * matches. Each pattern's source values have been substituted by
     * {@link #resolvePatterns}; this method only needs the connector properties.
     */
    public static <T> T findByPatterns(
            ConnectorSelectorConfig config,
            List<String> resolvedPatterns,
            List<T> connectors,
            PropertyReader<T> properties
    ) {
        // Pattern order is the priority: every connector is tried against the first pattern before
        // the second is considered, and within one pattern the first matching connector in list
        // order wins.
        for (String resolvedPattern : resolvedPatterns) {
            // A pattern that resolves to wildcards only (`*`, `*:*`, …) is skipped unless
            // allowed: it would match any connector.
            if (!config.isAllowAllStarsPattern() && isAllStarsPattern(resolvedPattern)) {
                continue;
            }
            String[] pattern = resolvedPattern.split(":", -1);
            for (T connector : connectors) {
                // Slot i holds the connector's value for property i, or null if unset; a null
                // never equals a concrete segment, so only "*" can pass that position.
                String[] connectorInfo = getConnectorInfo(config, connector, properties);
                boolean found = false;
                // Every segment must be "*" or equal the connector's value at the same index, and
                // the first mismatch rejects the connector. Example: "ccn1:*" matches a connector
                // reading [ccn1, sm] but breaks at segment 0 against [ccn2, sm].
                for (int i = 0; i < pattern.length; ++i) {
                    if (pattern[i] == null || PATTERN_ANY.equals(pattern[i])
                            || pattern[i].equals(connectorInfo[i])) {
                        found = true;
                    } else {
                        found = false;
                        break;
                    }
                }
                if (found) {
                    return connector;
                }
            }
        }
        return null;
    }

    /**
     * Whether a resolved pattern is built solely from wildcards — i.e. it would match every
     * connector. Such a pattern is rejected unless {@code allow-all-stars-pattern} is on.
     */
    public static boolean isAllStarsPattern(String pattern) {
        return ALL_STARS.matcher(pattern).matches();
    }

    private static <T> String[] getConnectorInfo(
            ConnectorSelectorConfig config,
            T connector,
            PropertyReader<T> properties
    ) {
        // Uses the same property order as resolvePatterns, which is what lets segment i be
        // compared with slot i.
        List<String> info = new ArrayList<>();
        for (String property : config.getProperties()) {
            info.add(properties.read(connector, property));
        }
        return info.toArray(new String[]{});
    }
}
