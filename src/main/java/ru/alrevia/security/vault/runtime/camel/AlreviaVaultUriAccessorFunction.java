package ru.alrevia.security.vault.runtime.camel;

/**
 * The URI-wrapping variant of the vault function, {{ALREVIA_SECRETS_URI:alias}}: Camel creates
 * properties functions through their no-argument constructor.
 */
public class AlreviaVaultUriAccessorFunction extends AlreviaVaultAccessorFunction {

	public AlreviaVaultUriAccessorFunction() {
		super(URI_FUNCTION_NAME, true);
	}

}
