/*
 * Edits a JSON keystore that holds its keys in a "keys" array, adding or removing single JSON key
 * objects matched by kid. Each operation reads the resource's current text and parses it. It then
 * changes the array and writes the whole document back through updateKeystore. All of this happens
 * inside one static lock that every instance shares. The helper must be initialised with a
 * KeystoreResource before either operation is called.
 */
package ru.alrevia.security.keystore.runtime.impl;

import static ru.alrevia.security.keystore.runtime.AlreviaKeystore.JWK_PROP_KEYS;
import static ru.alrevia.security.keystore.runtime.AlreviaKeystore.JWK_PROP_KID;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import ru.alrevia.platform.base.support.CommonUtils;
import ru.alrevia.platform.base.support.JSONUtils;
import ru.alrevia.security.keystore.runtime.AlreviaKeystoreCausedException;
import ru.alrevia.security.keystore.runtime.AlreviaKeystoreException;
import ru.alrevia.security.keystore.runtime.UnsupportedKeyFormatException;

public class JWKKeystoreHelper extends KeystoreHelper {

	// Serialises the read-modify-write of the stored keystore content.
	private static final Object KEYSTORE_LOCK = new Object();

	@Override
	public void addKey(String alias, String keyContent) throws AlreviaKeystoreException {
		JsonObject jo = null;
		try {
			// Key content that cannot be parsed as a JSON object is rejected as
			// UnsupportedKeyFormatException before the keystore is read or the lock is taken.
			jo = JSONUtils.getJsonRootObjectUnsafe(keyContent);
		} catch (Exception e) {
			throw new UnsupportedKeyFormatException(keystoreResource.keystoreId, keyContent);
		}
		
		// When CommonUtils.isValid accepts the alias, it replaces any kid already in the key;
		// otherwise the key keeps its own kid, or has none.
		if (CommonUtils.isValid(alias)) {
			// мы определили алиас - вставляем его как kid
			if (jo.has(JWK_PROP_KID))
				jo.remove(JWK_PROP_KID);
			jo.addProperty(JWK_PROP_KID, alias);
		}
		
		// The lock is static, so it serialises edits across all keystores and all helper
		// instances, not just this one.
		synchronized (KEYSTORE_LOCK) {
			JsonObject keystoreContent = JSONUtils.getJsonRootObject(keystoreResource.alreviaResource.getAsString());
			
			// A missing keys member, or one that is not an array, is replaced by an empty array,
			// so any non-array content under keys is dropped.
			if (!keystoreContent.has(JWK_PROP_KEYS))
				keystoreContent.add(JWK_PROP_KEYS, new JsonArray());
			
			JsonElement keys = keystoreContent.get(JWK_PROP_KEYS);
			if (!keys.isJsonArray()) {
				keystoreContent.remove(JWK_PROP_KEYS);
				keystoreContent.add(JWK_PROP_KEYS, new JsonArray());
			}
			
			JsonArray keysArray = keystoreContent.get(JWK_PROP_KEYS).getAsJsonArray();
			// The key is appended without checking for an existing entry with the same kid, so
			// adding alias "a" twice leaves two entries; removeKey later drops both.
			keysArray.add(jo);
			
			// The whole document is re-serialised and encoded with the platform default charset;
			// any save failure is wrapped as AlreviaKeystoreCausedException.
			try (InputStream is = new ByteArrayInputStream(keystoreContent.toString().getBytes())) {
				updateKeystore(is);
			} catch (Exception e) {
				throw new AlreviaKeystoreCausedException(keystoreResource.keystoreId, e);
			}
		}
	}

	@Override
	public void removeKey(String alias) throws AlreviaKeystoreException {
		// An alias that CommonUtils.isValid rejects leaves the keystore untouched.
		if (!CommonUtils.isValid(alias))
			return;
		
		synchronized (KEYSTORE_LOCK) {
			JsonObject keystoreContent = JSONUtils.getJsonRootObject(keystoreResource.alreviaResource.getAsString());
			// A keystore without a keys array is left as it is and is not rewritten.
			if (!keystoreContent.has(JWK_PROP_KEYS))
				return;
			
			JsonElement keys = keystoreContent.get(JWK_PROP_KEYS);
			if (!keys.isJsonArray())
				return;
			
			JsonArray keysArray = keystoreContent.get(JWK_PROP_KEYS).getAsJsonArray();
			JsonArray newKeysArray = new JsonArray();
			
			// Keeps every entry except JSON objects whose kid reads as a string equal to alias;
			// for example, removing "a" from [{kid:a},{kid:b},{x:1}] leaves [{kid:b},{x:1}].
			for (JsonElement item : keysArray) {
				if (!item.isJsonObject()) {
					newKeysArray.add(item);
					continue;
				}
				
				JsonObject itemObject = item.getAsJsonObject();
				if (!itemObject.has(JWK_PROP_KID)) {
					newKeysArray.add(item);
					continue;
				}
				
				try {
					String itemKid = itemObject.get(JWK_PROP_KID).getAsString();
					if (!alias.equals(itemKid))
						newKeysArray.add(item);
				} catch (Exception ignore) {
					// если не смогли определить JWK_PROP_KID - добавляем ключ в новый массив
					newKeysArray.add(item);
				}
			}
			
			JSONUtils.replaceValue(keystoreContent, JWK_PROP_KEYS, newKeysArray);
			
			// The filtered document is saved even when no entry matched.
			try (InputStream is = new ByteArrayInputStream(keystoreContent.toString().getBytes())) {
				updateKeystore(is);
			} catch (Exception e) {
				throw new AlreviaKeystoreCausedException(keystoreResource.keystoreId, e);
			}
		}
	}

}
