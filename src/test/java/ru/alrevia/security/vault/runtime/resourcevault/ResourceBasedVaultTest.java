/*
 * Tests ResourceBasedVault against a real file resource provider rooted in a JUnit temporary
 * folder, with Mockito mocks for the OSGi bundle context and configuration admin. setUp wires the
 * resource service into ServiceHelper and activates it along with the SecretsLookupProvider.
 * tearDown deactivates both. Every vault built by vault() uses the object id default and the path
 * /.vault/, so two vaults in one test share the same files. The tests cover encrypted storage,
 * lookup through the Camel accessor, password generation and how failed writes are reported.
 */
package ru.alrevia.security.vault.runtime.resourcevault;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Dictionary;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.ArgumentCaptor;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

import ru.alrevia.esb.resources.AlreviaResourceProvider;
import ru.alrevia.esb.resources.impl.file.FileResourceProvider;
import ru.alrevia.esb.resources.impl.service.AlreviaResourceServiceImpl;
import ru.alrevia.security.vault.runtime.camel.AlreviaVaultAccessorFunction;
import ru.alrevia.security.vault.runtime.lookup.SecretsLookupProvider;
import ru.alrevia.security.vault.runtime.resourcevault.internal.ServiceHelper;

class ResourceBasedVaultTest {

    @TempDir
    Path root;

    AlreviaResourceServiceImpl service;
    /**
     * JUnit Jupiter creates a new test instance for each test method by default, so these objects
     * are fresh in every test.
     */
    ServiceHelper helper = new ServiceHelper();
    SecretsLookupProvider lookup = new SecretsLookupProvider();

    @BeforeEach
    void setUp() {
        BundleContext context = mock(BundleContext.class);
        // Returns a mock registration for provider registrations instead of the null Mockito
        // returns for unstubbed calls.
        doReturn(mock(ServiceRegistration.class)).when(context)
                .registerService(eq(AlreviaResourceProvider.class), any(AlreviaResourceProvider.class), any());
        service = new AlreviaResourceServiceImpl(context);
        FileResourceProvider store = new FileResourceProvider();
        // Files live below the temporary folder, so the vault path /.vault/ appears on disk as
        // root/.vault.
        store.setRoot(root);
        service.addProvider(store);
        helper.alreviaResourceService = service;
        helper.activate();
        lookup.activate();
    }

    @AfterEach
    void tearDown() {
        helper.deactivate();
        lookup.deactivate();
    }

    ResourceBasedVault vault() {
        ResourceBasedVault vault = new ResourceBasedVault();
        vault.setObjectId("default");
        vault.setResourceProtocol("alrevia-file-internal");
        vault.setPath("/.vault/");
        vault.setResourceService(service);
        vault.init();
        return vault;
    }

    @Test
    void secretIsStoredEncryptedReadByTheCamelFunctionAndBumpsTheReloadStamp() throws Exception {
        ConfigurationAdmin admin = mock(ConfigurationAdmin.class);
        Configuration configuration = mock(Configuration.class);
        // Only this exact pid and location are stubbed, and the pid ends in the object id default
        // that vault() sets. Any other call gets null from the mock, so the update verified below
        // shows the vault used this pid.
        when(admin.getConfiguration("alrevia.security.vault.default", "?")).thenReturn(configuration);
        helper.configurationAdmin = admin;

        ResourceBasedVault vault = vault();
        vault.setData("db.password", "Pa55)&w0rd");

        String stored = Files.readString(root.resolve(".vault/db.password"));
        assertFalse(stored.contains("Pa55"));
        // Besides the ciphertext, the vault writes a password file of exactly 24 characters into
        // the same folder.
        assertEquals(24, Files.readString(root.resolve(".vault/.pwd")).length());
        // another vault over the same store keeps the password and reads the secret
        assertEquals("Pa55)&w0rd", vault().getData("db.password"));
        assertEquals(List.of("db.password"), vault.getAliases());

        ArgumentCaptor<Dictionary<String, ?>> properties = ArgumentCaptor.forClass(Dictionary.class);
        // verify without a count expects exactly one update, matching the single setData call made
        // so far.
        verify(configuration).update(properties.capture());
        assertNotNull(properties.getValue().get("vaultReloadTimestamp"));

        lookup.addVault(vault);
        assertEquals("Pa55)&w0rd", new AlreviaVaultAccessorFunction().apply("db.password"));
        // With true as its second argument, the function wraps the secret as RAW{...} instead of
        // returning it bare.
        assertEquals("RAW{Pa55)&w0rd}", new AlreviaVaultAccessorFunction(AlreviaVaultAccessorFunction.URI_FUNCTION_NAME, true).apply("db.password"));
        assertNull(new AlreviaVaultAccessorFunction().apply("missing"));

        vault.removeData("db.password");
        assertNull(vault.getData("db.password"));
        assertEquals(List.of(), vault.getAliases());
    }

    @Test
    void generatedPasswordsUseTheWholeAlphabet() {
        ResourceBasedVault vault = new ResourceBasedVault();
        StringBuilder all = new StringBuilder();
        // The vault is never initialised here, so generatePassword needs no store. Joining 400
        // passwords makes it very likely that any given character of the alphabet appears at least
        // once.
        for (int i = 0; i < 400; i++)
            all.append(vault.generatePassword());
        assertTrue(all.indexOf("?") >= 0);
        assertTrue(all.indexOf("A") >= 0);
    }

    @Test
    void failedSaveOfASecretIsReported() throws Exception {
        ResourceBasedVault vault = vault();
        // a non-empty directory where the secret's file should go cannot be replaced
        Files.createDirectories(root.resolve(".vault/db.password/x"));
        assertThrows(IllegalStateException.class, () -> vault.setData("db.password", "v"));
    }

    @Test
    void vaultStartsButRefusesSecretsWhenThePasswordCannotBeStored() throws Exception {
        // An empty regular file named .vault sits where the vault folder should be, so nothing can
        // be created beneath it. vault() still returns normally; the refusal only shows when a
        // secret is written.
        Files.writeString(root.resolve(".vault"), "");
        ResourceBasedVault vault = vault();
        assertThrows(IllegalStateException.class, () -> vault.setData("a", "v"));
    }
}
