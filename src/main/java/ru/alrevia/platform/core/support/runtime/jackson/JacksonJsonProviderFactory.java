/*
 * Builds a JAX-RS Jackson JSON provider from three boolean flags set beforehand through the
 * setters; each create call returns a new provider. With every flag left false, single values are
 * not accepted as arrays, unknown properties are ignored, and no Joda module is added.
 */
package ru.alrevia.platform.core.support.runtime.jackson;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;

import javax.ws.rs.core.MediaType;

public class JacksonJsonProviderFactory {

    private boolean acceptSingleValueAsArray;
    private boolean failOnUnknownProperties;
    private boolean addJodaModule;

    public JacksonJsonProvider create() {
        JacksonJsonProvider provider = new JacksonJsonProvider();
        if (acceptSingleValueAsArray) {
            provider.enable(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY);
        }
        // Inverted on purpose: the feature is disabled only when the flag is false, and when it is
        // true the provider's own default is left in place.
        if (!failOnUnknownProperties) {
            provider.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        }
        if (addJodaModule) {
            // The module is registered on the mapper the provider resolves for JSON, so it applies
            // to that mapper's later reads and writes.
            ObjectMapper mapper = provider.locateMapper(ObjectMapper.class, MediaType.APPLICATION_JSON_TYPE);
            mapper.registerModule(new JodaModule());
        }
        return provider;
    }

    public void setAcceptSingleValueAsArray(boolean acceptSingleValueAsArray) {
        this.acceptSingleValueAsArray = acceptSingleValueAsArray;
    }

    public void setFailOnUnknownProperties(boolean failOnUnknownProperties) {
        this.failOnUnknownProperties = failOnUnknownProperties;
    }

    public void setAddJodaModule(boolean addJodaModule) {
        this.addJodaModule = addJodaModule;
    }
}
