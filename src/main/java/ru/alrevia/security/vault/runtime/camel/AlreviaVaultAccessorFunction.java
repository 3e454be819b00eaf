/*
 * Resolves Camel property placeholders to secrets. Camel passes apply the text after the function
 * name, the secret is fetched through SecretsLookupProvider, and when wrapForUri is set the result
 * is wrapped by UriRawValue so it can sit inside an endpoint URI.
 */
package ru.alrevia.security.vault.runtime.camel;

import org.apache.camel.spi.PropertiesFunction;

import ru.alrevia.security.vault.runtime.lookup.SecretsLookupProvider;

public class AlreviaVaultAccessorFunction implements PropertiesFunction {
	public static final String URI_FUNCTION_NAME = "ALREVIA_SECRETS_URI";
	private final String name;
	private final boolean wrapForUri;

	public AlreviaVaultAccessorFunction() {
		this("ALREVIA_SECRETS", false);
	}

	public AlreviaVaultAccessorFunction(String name, boolean wrapForUri) {
		this.name = name;
		this.wrapForUri = wrapForUri;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String apply(String remainder) {
		String value = SecretsLookupProvider.lookupSecret(remainder);
		return wrapForUri ? UriRawValue.wrap(value) : value;
	}

}
