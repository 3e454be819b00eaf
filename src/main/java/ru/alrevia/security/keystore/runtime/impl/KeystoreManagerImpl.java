/*
 * OSGi service that resolves a keystore id to its stored resource and runs keystore operations on
 * it. Each call looks up the runtime object registered for the id, reads its keystoreUrl attribute
 * and fetches the resource at that URL. The call then writes to that resource directly, reads
 * aliases from its metadata, or builds a type-specific helper for key edits. Nothing is cached:
 * each call repeats the lookup and creates new descriptor, resource and helper objects.
 */
package ru.alrevia.security.keystore.runtime.impl;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.osgi.service.component.annotations.ReferencePolicyOption;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.esb.resources.AlreviaResource;
import ru.alrevia.esb.resources.AlreviaResourceService;
import ru.alrevia.platform.base.support.CommonUtils;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObject;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObjectService;
import ru.alrevia.security.keystore.runtime.AlreviaKeystore;
import ru.alrevia.security.keystore.runtime.AlreviaKeystoreCausedException;
import ru.alrevia.security.keystore.runtime.AlreviaKeystoreException;
import ru.alrevia.security.keystore.runtime.AlreviaKeystoreNotFoundException;
import ru.alrevia.security.keystore.runtime.AlreviaKeystoreUrlNotDefinedException;
import ru.alrevia.security.keystore.runtime.KeystoreManager;

@Component(service = KeystoreManager.class, immediate = true)
public class KeystoreManagerImpl implements KeystoreManager {
	
	private static final Logger LOG = LoggerFactory.getLogger(KeystoreManagerImpl.class);
	
	/**
	 * Maps the keystore type from resource metadata to a helper class; only jwk is registered, so
	 * key edits on jks, pkcs12 or any other type end in UnsupportedOperationException.
	 */
	protected static Map<String, Class<? extends KeystoreHelper>> helpers = new HashMap<>();
	
	static {
		helpers.put(AlreviaKeystore.KEYSTORE_TYPE_JWK, JWKKeystoreHelper.class);
	}
	
	/**
	 * Dynamic greedy references can be swapped while the component runs; volatile makes the latest
	 * service visible to calling threads.
	 */
	@Reference(cardinality = ReferenceCardinality.MANDATORY, policy = ReferencePolicy.DYNAMIC, policyOption = ReferencePolicyOption.GREEDY)
	volatile AlreviaResourceService alreviaResourceService;
	
	@Reference(cardinality = ReferenceCardinality.MANDATORY, policy = ReferencePolicy.DYNAMIC, policyOption = ReferencePolicyOption.GREEDY)
	volatile AlreviaRuntimeObjectService alreviaRuntimeObjectService;
	
	/**
	 * Per-call result of getDescriptor that bundles the runtime object, its URL and the resource
	 * found at that URL.
	 */
	protected class KeystoreDescriptor {
		String url;
		AlreviaRuntimeObject alreviaRuntimeObject;
		AlreviaResource alreviaResource;
	}
	
	/**
	 * The runtime object id is the keystore id plus ":" plus the runtime type. For example, "main"
	 * becomes "main:alrevia.security.keystore".
	 */
	protected KeystoreDescriptor getDescriptor(String keystoreId) throws AlreviaKeystoreException {
		KeystoreDescriptor result = new KeystoreDescriptor();
		result.alreviaRuntimeObject = alreviaRuntimeObjectService.getRuntimeObject(keystoreId.concat(":").concat(AlreviaKeystore.KEYSTORE_RUNTIME_TYPE));
		// A missing runtime object for the composed id is reported as
		// AlreviaKeystoreNotFoundException.
		if (result.alreviaRuntimeObject == null)
			throw new AlreviaKeystoreNotFoundException(keystoreId);
		
		// A missing keystoreUrl attribute defaults to an empty string before CommonUtils.isValid
		// decides whether the URL is usable.
		result.url = result.alreviaRuntimeObject.getAttributeOrDefault("keystoreUrl", "").toString();
		if (!CommonUtils.isValid(result.url))
			throw new AlreviaKeystoreUrlNotDefinedException(keystoreId);
		
		result.alreviaResource = alreviaResourceService.getResource(result.url);
		
		return result;
	}

	@Override
	public void updateKeystore(String keystoreId, InputStream inputStream) throws AlreviaKeystoreException {
		KeystoreDescriptor descriptor = getDescriptor(keystoreId);
		// Writes the stream as the resource's new content for any keystore type, without a helper
		// and without the JWK helper's lock.
		descriptor.alreviaResource.save(inputStream);
	}

	@Override
	public List<String> getKeystoreNames() {
		// Lists the ids of every runtime object whose type equals the keystore runtime type; it
		// does no per-id lookup, so it throws no AlreviaKeystoreException.
		return alreviaRuntimeObjectService.getObjects().stream()
			.filter(obj -> obj.getType().equals(AlreviaKeystore.KEYSTORE_RUNTIME_TYPE))
			.map(obj -> obj.getId())
			.collect(Collectors.toList());
	}

	@Override
	public List<String> getKeystoreAliases(String keystoreId) throws AlreviaKeystoreException {
		KeystoreDescriptor descriptor = getDescriptor(keystoreId);
		// Aliases come from the resource's metadata section, not from parsing the keystore
		// content.
		KeystoreResource resource = new KeystoreResource(descriptor.alreviaResource);
		return resource.getAliases();
	}
	
	protected KeystoreHelper createHelper(KeystoreResource resource) throws AlreviaKeystoreException, UnsupportedOperationException {
		// The type is read from the resource metadata through getType, which defaults to pkcs12,
		// not from the file-name extension.
		Class<? extends KeystoreHelper> helperClass = helpers.get(resource.getType());
		if (helperClass == null)
			throw new UnsupportedOperationException(String.format("Operation not supported for keystore type [%s]", resource.getType()));
		
		KeystoreHelper helper = null;
		
	    try {
		    // Helpers are created by reflection, so each registered class needs a public
		    // no-argument constructor; reflection failures are wrapped with the id taken from the
		    // resource name, for example "main" for "main.jwk".
		    helper = helperClass.getConstructor().newInstance();
		} catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException
				| NoSuchMethodException | SecurityException e) {
			throw new AlreviaKeystoreCausedException(resource.keystoreId, e);
		}
	    
	    if (helper == null)
			throw new UnsupportedOperationException(String.format("Helper not created for keystore type [%s]", resource.getType()));
	    
	    // init must run before the helper is returned, because its key operations read
	    // keystoreResource.
	    helper.init(resource);
	    
	    return helper;
	}
	
	@Override
	public void addKey(String keystoreId, String alias, String keyContent) throws AlreviaKeystoreException, UnsupportedOperationException {
		KeystoreDescriptor descriptor = getDescriptor(keystoreId);
		KeystoreResource resource = new KeystoreResource(descriptor.alreviaResource);
		
		KeystoreHelper helper = createHelper(resource);
		// Helper exceptions carry the id taken from the resource name, which may differ from the
		// keystoreId passed here.
		helper.addKey(alias, keyContent);
	}

	@Override
	public void removeKey(String keystoreId, String alias) throws AlreviaKeystoreException, UnsupportedOperationException {
		KeystoreDescriptor descriptor = getDescriptor(keystoreId);
		KeystoreResource resource = new KeystoreResource(descriptor.alreviaResource);
		KeystoreHelper helper = createHelper(resource);
		helper.removeKey(alias);
	}
}
