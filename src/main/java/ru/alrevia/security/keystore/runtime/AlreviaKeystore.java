package ru.alrevia.security.keystore.runtime;

/**
 * Shared constants for keystore runtime objects, the metadata kept on keystore resources, and the
 * field names of JWK key sets.
 */
public interface AlreviaKeystore {
	
	final static public String KEYSTORE_RUNTIME_TYPE = "alrevia.security.keystore";
	
	final static public String KEYSTORE_TYPE_JKS = "jks";
	final static public String KEYSTORE_TYPE_PKCS12 = "pkcs12";
	final static public String KEYSTORE_TYPE_JWK = "jwk";
	/**
	 * Used when neither the resource name nor the metadata gives a type.
	 */
	final static public String KEYSTORE_TYPE_DEFAULT = KEYSTORE_TYPE_PKCS12;
	
	final static public String KEYSTORE_META_SECTION_NAME = "keystore";		// секция в метаинформации прикрепленной к яресурсу-кеистору
	final static public String KEYSTORE_META_PROP_ALIASES = "aliases";		// алиасы храняться в виде Json-массива строчек
	final static public String KEYSTORE_META_PROP_VALID = "isValid";			// признак валидности кеистора
	final static public String KEYSTORE_META_PROP_PROCESSED = "isProcessed";	// признак обработанности кеистора
	final static public String KEYSTORE_META_PROP_TYPE = "type";				// поддерживаемые типы кеистора: jks, pkcsc12, jwk, ...
	
	final static public String JWK_PROP_KEYS = "keys";
	/**
	 * Inside a JWK set, kid is the field that holds a key's alias.
	 */
	final static public String JWK_PROP_KID = "kid";
}
