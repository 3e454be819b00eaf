/*
 * Loads a keystore resource whose name ends in the JKS or PKCS12 type, using the password held in
 * a sibling ".pwd" resource, and records its type, aliases, validity and processed flag in the
 * resource's keystore metadata through KeystoreProcessorHelper, which also writes per-alias data
 * resources. The processed flag is cleared and saved first, then set and saved last whatever the
 * outcome. Any exception leaves an empty alias list and the keystore marked invalid.
 */
package ru.alrevia.security.keystore.runtime.internal;

import java.io.InputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.esb.resources.AlreviaResource;
import ru.alrevia.esb.resources.AlreviaResourceProcessor;
import ru.alrevia.esb.resources.AlreviaResourceService;
import ru.alrevia.platform.base.support.osgi.OSGIUtils;
import ru.alrevia.security.keystore.runtime.AlreviaKeystore;

public class JKSResourceProcessor implements AlreviaResourceProcessor {

	private static final Logger LOG = LoggerFactory.getLogger(JKSResourceProcessor.class);
	
    @Override
    public InputStream preProcess(InputStream origin, AlreviaResource resource) {
        return null;
    }

	@Override
    public void postProcess(AlreviaResource resource) {
        if (!resource.exists()) {
			return;
		}

        // The type is the text after the last dot, so "server.jks" gives "jks"; a name with no dot
        // gives lastIndexOf -1, and the whole name is compared.
        String keystoreType = resource.getName().substring(resource.getName().lastIndexOf('.') + 1);
        if (!AlreviaKeystore.KEYSTORE_TYPE_JKS.equals(keystoreType) && !AlreviaKeystore.KEYSTORE_TYPE_PKCS12.equals(keystoreType)) {
        	return;
        }

        KeystoreProcessorHelper helper = new KeystoreProcessorHelper(resource);

        // initial reset (the data is cleared below, once the resource service is set)
		helper.reset();
		helper.setKeystoreType(keystoreType);
		helper.update();

		try (InputStream resourceIs = resource.getInputStream()) {
			// For ".../server.jks" the password is read from ".../server.jks.pwd".
			String pwdResourceUrl = resource.getURL().concat(".pwd");
			AlreviaResourceService alreviaResourceService = OSGIUtils.services().ofClass(AlreviaResourceService.class).waitService(10000).get();
			helper.setResourceService(alreviaResourceService);
			// clearData does nothing until a resource service is set, so it must follow
			// setResourceService; it deletes alias data left by an earlier run.
			helper.clearData();

			AlreviaResource pwdResource = alreviaResourceService.getResource(pwdResourceUrl);
			String pwd = pwdResource.getAsString();
			KeyStore keyStore = KeyStore.getInstance(keystoreType);
			// A wrong password, or content that does not match the chosen type, throws here and
			// ends in the catch below.
			keyStore.load(resourceIs, pwd.toCharArray());
	        
			Enumeration<String> existingAliases = keyStore.aliases();
	        List<KeystoreProcessorHelper.KeyData> keyDataList = new ArrayList<>();
	        while (existingAliases.hasMoreElements()) {
				String alias = existingAliases.nextElement();
				KeystoreProcessorHelper.KeyData keyData = new KeystoreProcessorHelper.KeyData();
				keyData.alias = alias;
				keyDataList.add(keyData);
			}
	        
			helper.setKeys(keyDataList);

			// Must follow setKeys, because createKeysResources does nothing while keys is still
			// null.
			helper.createKeysResources();

			helper.setValid();
		} catch (Exception e) {
			LOG.error("Erorr in JKS postProcess", e);
			helper.setKeys(Collections.emptyList());
			helper.setValid(false);
	    }
		
		helper.setProcessed();
		helper.update();
	}

}
