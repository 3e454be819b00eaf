/*
 * Tests the keystore resource proxy over a file-backed resource service: saving a keystore or its
 * password resource triggers processing that records type, validity and aliases and writes
 * per-alias data under .security/.keystore. setUp wires the file provider and the activated proxy
 * into the service, then mocks the static FrameworkUtil.getBundle so code that looks up the
 * resource service through its bundle context finds this same service. tearDown closes that static
 * mock after each test. save writes bytes to a location, and keystore wraps a location in the
 * keystore view.
 */
package ru.alrevia.security.keystore.runtime.internal;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.MockedStatic;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

import ru.alrevia.esb.resources.AlreviaResource;
import ru.alrevia.esb.resources.AlreviaResourceProvider;
import ru.alrevia.esb.resources.AlreviaResourceService;
import ru.alrevia.esb.resources.impl.file.FileResourceProvider;
import ru.alrevia.esb.resources.impl.service.AlreviaResourceServiceImpl;
import ru.alrevia.security.keystore.runtime.UnsupportedKeyFormatException;
import ru.alrevia.security.keystore.runtime.impl.JWKKeystoreHelper;
import ru.alrevia.security.keystore.runtime.impl.KeystoreResource;

class KeyStoreResourceProviderTest {

    @TempDir
    Path root;

    AlreviaResourceServiceImpl service;
    /**
     * A static mock stays active on its thread until closed, hence the close in tearDown.
     */
    MockedStatic<FrameworkUtil> frameworkUtil;

    @BeforeEach
    void setUp() {
        BundleContext context = mock(BundleContext.class);
        // registerService for resource providers returns a mock registration instead of Mockito's
        // default null.
        doReturn(mock(ServiceRegistration.class)).when(context)
                .registerService(eq(AlreviaResourceProvider.class), any(AlreviaResourceProvider.class), any());
        service = new AlreviaResourceServiceImpl(context);
        FileResourceProvider store = new FileResourceProvider();
        store.setRoot(root);
        service.addProvider(store);
        KeyStoreResourceProvider proxy = new KeyStoreResourceProvider();
        proxy.activate();
        service.addProxy(proxy);

        // the processors find the resource service in the OSGi registry
        ServiceReference<?> reference = mock(ServiceReference.class);
        // The lookup is by class name string, so only that overload is stubbed.
        doReturn(reference).when(context).getServiceReference(AlreviaResourceService.class.getName());
        doReturn(service).when(context).getService(reference);
        Bundle bundle = mock(Bundle.class);
        when(bundle.getBundleContext()).thenReturn(context);
        frameworkUtil = mockStatic(FrameworkUtil.class);
        frameworkUtil.when(() -> FrameworkUtil.getBundle(any(Class.class))).thenReturn(bundle);
    }

    @AfterEach
    void tearDown() {
        frameworkUtil.close();
    }

    /**
     * Builds an in-memory PKCS12 store holding one AES secret key per alias, each key's bytes
     * being the alias text, with every entry and the store under the same password.
     */
    static byte[] pkcs12(String password, String... aliases) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("pkcs12");
        keyStore.load(null, null);
        for (String alias : aliases)
            keyStore.setEntry(alias, new KeyStore.SecretKeyEntry(new SecretKeySpec(alias.getBytes(), "AES")),
                    new KeyStore.PasswordProtection(password.toCharArray()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        keyStore.store(out, password.toCharArray());
        return out.toByteArray();
    }

    void save(String location, byte[] content) {
        service.getResource(location).save(new ByteArrayInputStream(content));
    }

    KeystoreResource keystore(String location) {
        return new KeystoreResource(service.getResource(location));
    }

    @Test
    void savedKeystoreIsIndexedAndItsOldAliasDataIsCleared() throws Exception {
        // The password resource is the keystore name plus .pwd and is saved first, so the keystore
        // can be opened when it is processed.
        save("alrevia-keystore:main.pkcs12.pwd", "changeit".getBytes());
        save("alrevia-keystore:main.pkcs12", pkcs12("changeit", "a", "b"));

        KeystoreResource keystore = keystore("alrevia-keystore:main.pkcs12");
        // The type is taken from the file extension.
        assertEquals("pkcs12", keystore.getType());
        assertTrue(keystore.isValid());
        assertTrue(keystore.isProcessed());
        assertEquals(List.of("a", "b"), keystore.getAliases().stream().sorted().toList());
        Path data = root.resolve(".security/.keystore/main.pkcs12.data");
        // Each alias gets its own .data file under <name>.data holding its alias property.
        assertEquals("rs.security.keystore.alias=b\n", Files.readString(data.resolve("b.data")));
        // The $b.properties location gives the joined view of alias b's data, whose resource
        // metadata carries @SEQUENCE.
        AlreviaResource joined = service.getResource("alrevia-keystore:main.pkcs12.data/$b.properties");
        assertTrue(joined.getMetadata().getSection("resource").getContent().has("@SEQUENCE"));

        // Saving again without b reprocesses the keystore: b's data file is deleted while a's
        // stays.
        save("alrevia-keystore:main.pkcs12", pkcs12("changeit", "a"));
        assertEquals(List.of("a"), keystore("alrevia-keystore:main.pkcs12").getAliases());
        assertFalse(Files.exists(data.resolve("b.data")));
        assertTrue(Files.exists(data.resolve("a.data")));
    }

    @Test
    void keystoreThatDoesNotOpenIsProcessedButInvalid() throws Exception {
        // The password resource does not match the store's password, so the store cannot be
        // opened.
        save("alrevia-keystore:bad.jks.pwd", "wrong".getBytes());
        save("alrevia-keystore:bad.jks", pkcs12("changeit", "a"));
        KeystoreResource keystore = keystore("alrevia-keystore:bad.jks");
        assertEquals("jks", keystore.getType());
        assertFalse(keystore.isValid());
        assertTrue(keystore.isProcessed());
        // An invalid keystore reports no aliases instead of failing.
        assertEquals(List.of(), keystore.getAliases());

        // other names are not keystores
        save("alrevia-keystore:notes.txt", "x".getBytes());
        // A name without a keystore extension is stored but never processed.
        assertFalse(keystore("alrevia-keystore:notes.txt").isProcessed());
    }

    @Test
    void jwkSetIndexesKeysWithKidAndKeysAreAddedAndRemoved() throws Exception {
        // Only the first entry is indexed: the key without kid, the non-object entry and the
        // object-valued kid are all skipped.
        String set = "{\"keys\":[{\"kty\":\"oct\",\"kid\":\"k1\"},{\"kty\":\"oct\"},\"x\",{\"kid\":{}}]}";
        save("alrevia-keystore:api.jwk", set.getBytes(StandardCharsets.UTF_8));
        assertEquals(List.of("k1"), keystore("alrevia-keystore:api.jwk").getAliases());

        JWKKeystoreHelper helper = new JWKKeystoreHelper();
        helper.init(keystore("alrevia-keystore:api.jwk"));
        // The given alias wins over the kid inside the JWK, so the key is listed as k2, not old.
        helper.addKey("k2", "{\"kty\":\"oct\",\"kid\":\"old\"}");
        assertEquals(List.of("k1", "k2"), keystore("alrevia-keystore:api.jwk").getAliases());
        // Text that is not JSON is refused with UnsupportedKeyFormatException.
        assertThrows(UnsupportedKeyFormatException.class, () -> helper.addKey("k3", "not json"));

        helper.removeKey("k1");
        assertEquals(List.of("k2"), keystore("alrevia-keystore:api.jwk").getAliases());
        // Removing a key keeps entries that were never indexed, such as the bare string x.
        assertTrue(service.getResource("alrevia-keystore:api.jwk").getAsString().contains("\"x\""));

        // keys must be an array; an object makes the set invalid.
        save("alrevia-keystore:api.jwk", "{\"keys\":{}}".getBytes());
        assertFalse(keystore("alrevia-keystore:api.jwk").isValid());
    }
}
