/*
 * Handles ".jwk" resources: it parses the JSON, takes the "kid" of each object in the root "keys"
 * array as an alias, and records type "jwk", aliases, validity and processed flag in the keystore
 * metadata through KeystoreProcessorHelper, which also writes per-alias data resources. As with
 * JKS, processed is cleared first and set last, and any failure outside the per-key loop empties
 * the aliases and marks the keystore invalid.
 */
package ru.alrevia.security.keystore.runtime.internal;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.esb.resources.AlreviaResource;
import ru.alrevia.esb.resources.AlreviaResourceProcessor;
import ru.alrevia.esb.resources.AlreviaResourceService;
import ru.alrevia.platform.base.support.JSONUtils;
import ru.alrevia.platform.base.support.osgi.OSGIUtils;

public class JWKResourceProcessor implements AlreviaResourceProcessor {

	private static final Logger LOG = LoggerFactory.getLogger(JWKResourceProcessor.class);

	@Override
	public InputStream preProcess(InputStream origin, AlreviaResource resource) {
		return null;
	}

	@Override
	public void postProcess(AlreviaResource resource) {
		if (!resource.exists()) {
			return;
		}
		
		// ".".concat("jwk") is ".jwk", and endsWith is case-sensitive, so "auth.JWK" is ignored.
		if (!resource.getName().endsWith(".".concat("jwk"))) {
			return;
		}

		KeystoreProcessorHelper helper = new KeystoreProcessorHelper(resource);

        // initial reset (the data is cleared below, once the resource service is set)
		helper.reset();
		helper.setKeystoreType("jwk");
		helper.update();

		try {
			AlreviaResourceService alreviaResourceService = OSGIUtils.services().ofClass(AlreviaResourceService.class).waitService(10000).get();
			helper.setResourceService(alreviaResourceService);
			helper.clearData();
			// A root with no "keys" member makes get return null, so this line throws, and a
			// "keys" that is not an array throws as well; both land in the outer catch and mark
			// the keystore invalid.
			JsonArray ja = JSONUtils.getJsonRootObject(resource.getAsString()).getAsJsonObject().get("keys").getAsJsonArray();
	        
	        List<KeystoreProcessorHelper.KeyData> keyDataList = new ArrayList<>();
			for (int i = 0; i < ja.size(); i++) {
				JsonElement je = ja.get(i);
				// Array entries that are not objects, and objects without "kid", add no alias.
				if (je.isJsonObject()) {
					JsonObject jo = je.getAsJsonObject();
					if (jo.has("kid")) {
						// When "kid" cannot be read as a string, only this entry is skipped and
						// the loop goes on.
						try {
							String kid = jo.get("kid").getAsString();
							KeystoreProcessorHelper.KeyData keyData = new KeystoreProcessorHelper.KeyData();
							keyData.alias = kid;
							keyDataList.add(keyData);
						} catch (Exception e) {
						}
					}
				}
			}
			
			helper.setKeys(keyDataList);
			helper.createKeysResources();
			helper.setValid();
		} catch (Exception e) {
			LOG.error("Erorr in JWK postProcess", e);
			helper.setKeys(Collections.emptyList());
			helper.setValid(false);
		}
		
		helper.setProcessed();
		helper.update();
	}

}
