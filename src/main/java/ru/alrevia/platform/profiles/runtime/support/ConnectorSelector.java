/*
 * Runs connector selection inside a Camel route. It reads the preferred-connector and
 * mandatory-flag headers plus one NTX_SOURCE_ header per configured property, hands them lazily to
 * ConnectorMatcher.select with the profile's out connectors and default, and writes the winner's
 * id to the target-connector header. A miss throws ConnectorNotFound prefixed with the exchange's
 * logging key. setProfile and setConfig must both run before the first exchange, since process
 * relies on the profile and on the config parsed by setConfig.
 */
package ru.alrevia.platform.profiles.runtime.support;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.platform.profiles.runtime.Connector;
import ru.alrevia.platform.profiles.runtime.OutConnector;
import ru.alrevia.platform.profiles.runtime.SystemProfile;
import ru.alrevia.platform.services.runtime.exceptions.ConnectorNotFound;

/**
 * Camel {@link Processor} that resolves an {@link OutConnector} for an exchange.
 *
 * <p>Delegates the actual pattern-matching to the camel-free {@link ConnectorMatcher}; this
 * class is responsible for the camel-side concerns — reading/clearing exchange headers and
 * raising {@link ConnectorNotFound} on a miss. The selection algorithm and the option
 * semantics are documented on the matcher and on {@link ConnectorSelectorConfig}.</p>
 */
public class ConnectorSelector implements Processor {

    private static final Logger log = LoggerFactory.getLogger(ConnectorSelector.class);

    public static final String PROP_TARGET_CONNECTOR = "NTX_target_connector";
    public static final String PROP_PREFERRED_CONNECTOR = "NTX_preferred_connector";
    public static final String PROP_CONNECTOR_PREFERRED_AS_MANDATORY = "NTX_connector_preferred_as_mandatory";
    public static final String PROP_SOURCE_PREFIX = "NTX_SOURCE_";
    public static final String PATTERN_ANY = ConnectorMatcher.PATTERN_ANY;
    public static final String PATTERN_EQUAL = ConnectorMatcher.PATTERN_EQUAL;
    public static final String NTX_LOGGING_KEY = "NTX_loggingKey";

    protected SystemProfile profile;
    protected String config;

    /**
     * Parsed form of config, replaced on every setConfig call; null until setConfig has run.
     */
    protected ConnectorSelectorConfig selectorConfig;

    @Override
    public void process(Exchange exchange) throws Exception {
        log.debug("--> SELECTING CONNECTOR !!!");
        try {
            // Cleared first so a target left by an earlier step never survives a selection that
            // throws.
            exchange.getIn().removeHeader(PROP_TARGET_CONNECTOR);
            OutConnector result = findConnector(exchange);
            if (result != null) {
                exchange.getIn().setHeader(PROP_TARGET_CONNECTOR, result.getId());
            }
        } finally {
            // In finally so the one-shot preference headers are dropped even when no connector is
            // found, and cannot pin later selections on the same exchange.
            exchange.getIn().removeHeader(PROP_PREFERRED_CONNECTOR);
            exchange.getIn().removeHeader(PROP_CONNECTOR_PREFERRED_AS_MANDATORY);
        }
    }

    protected OutConnector findConnector(Exchange exchange) {
        Object preferred = exchange.getIn().getHeader(PROP_PREFERRED_CONNECTOR);
        // The lambdas defer header reads: the mandatory flag is read only after a preferred miss,
        // and each source header only while patterns are being resolved.
        ConnectorMatcher.Selection<OutConnector> selection = ConnectorMatcher.select(
                selectorConfig,
                profile.getOutConnectors(),
                Connector::getProperty,
                preferred,
                () -> getConnectorPreferredAsMandatory(exchange),
                property -> exchange.getIn().getHeader(sourceHeaderName(property)),
                profile::getDefaultOutConnector
        );
        switch (selection.getOutcome()) {
            case PREFERRED_MANDATORY_NOT_FOUND:
                setConnectorPreferredAsNotMandatory(exchange);
                throw new ConnectorNotFound(getHeaderLoggingKey(exchange) +
                        " Connector by preferred connector [" + preferred + "] not found");
            case NOT_FOUND:
                // No target: the legacy router after the selector chooses as before.
                if (selectorConfig.isFailBackToLegacyRouter()) {
                    return null;
                }
                throw new ConnectorNotFound(getHeaderLoggingKey(exchange) +
                        " Connector by source" + (selectorConfig.isUseDefaultConnector() ? " " : " and default connector not found ") + " not found");
            default:
                return selection.getConnector();
        }
    }

    /** Exchange-header name a connector-selector source property is resolved from. */
    public static String sourceHeaderName(String property) {
        // Dots become underscores, e.g. property "connector.type" is read from header
        // NTX_SOURCE_connector_type.
        return PROP_SOURCE_PREFIX + property.replace('.', '_');
    }

    private static String getHeaderLoggingKey(Exchange exchange) {
        Object headerLoggingKey = exchange.getIn().getHeader(NTX_LOGGING_KEY);
        // An absent key yields an empty prefix, so the exception message then starts with a space.
        return headerLoggingKey == null ? "" : headerLoggingKey.toString();
    }

    private static Boolean getConnectorPreferredAsMandatory(Exchange exchange) {
        Object connectorPreferredAsMandatory = exchange.getIn().getHeader(PROP_CONNECTOR_PREFERRED_AS_MANDATORY);
        // Null when the header is absent, which select treats as not mandatory.
        return connectorPreferredAsMandatory == null ? null : (Boolean) connectorPreferredAsMandatory;
    }

    private void setConnectorPreferredAsNotMandatory(Exchange exchange) {
        // Touches the header only when a per-request flag exists; the replacement is the config's
        // value, which is null when the option is not configured.
        if (exchange.getIn().getHeader(PROP_CONNECTOR_PREFERRED_AS_MANDATORY) != null) {
            exchange.getIn().getHeaders().put(PROP_CONNECTOR_PREFERRED_AS_MANDATORY,
                    selectorConfig.getConnectorPreferredAsMandatory());
        }
    }

    public SystemProfile getProfile() {
        return this.profile;
    }

    public void setProfile(SystemProfile profile) {
        this.profile = profile;
    }

    public String getConfig() {
        return this.config;
    }

    public void setConfig(String config) {
        this.config = config;
        // Re-parsed immediately so selectorConfig always matches the latest config string; a
        // string that fails CommonUtils.isValid yields the all-defaults config.
        processConfig();
    }

    protected void processConfig() {
        this.selectorConfig = ConnectorSelectorConfig.of(this.config);
    }

}
