/*
 * Base class for per-type key editors. init must be called with the target KeystoreResource before
 * addKey or removeKey, and updateKeystore writes new content straight to that resource's
 * AlreviaResource.
 */
package ru.alrevia.security.keystore.runtime.impl;

import java.io.InputStream;

import ru.alrevia.security.keystore.runtime.AlreviaKeystoreException;

public abstract class KeystoreHelper {
	
	protected KeystoreResource keystoreResource;
	
	public void init(KeystoreResource keystoreResource) {
		this.keystoreResource = keystoreResource;
	}
	
	public abstract void addKey(String alias, String keyContent) throws AlreviaKeystoreException;
	
	public abstract void removeKey(String alias) throws AlreviaKeystoreException;
	
	protected void updateKeystore(InputStream is) throws Exception {
		keystoreResource.alreviaResource.save(is);
	}
}
