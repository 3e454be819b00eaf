package ru.alrevia.security.vault.runtime;

import java.util.List;

/**
 * Store of secrets, each kept under an alias. Registered as an OSGi service.
 */
public interface AlreviaVault {

	String getData(String alias);

	void setData(String alias, String value);

	void removeData(String alias);

	List<String> getAliases();
}
