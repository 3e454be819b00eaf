/*
 * Service contract for managing keystores by id. It lists keystore names and aliases, replaces a
 * whole keystore from a stream, and adds or removes single keys; the key operations may throw
 * UnsupportedOperationException for unsupported types.
 */
package ru.alrevia.security.keystore.runtime;

import java.io.InputStream;
import java.util.List;

public interface KeystoreManager {
	
	public List<String> getKeystoreNames();
	
	public List<String> getKeystoreAliases(String keystoreId) throws AlreviaKeystoreException;
	
	public void updateKeystore(String keystoreId, InputStream inputStream) throws AlreviaKeystoreException;
	
	public void removeKey(String keystoreId, String alias) throws AlreviaKeystoreException, UnsupportedOperationException;
	
	public void addKey(String keystoreId, String alias, String keyContent) throws AlreviaKeystoreException, UnsupportedOperationException;
}
