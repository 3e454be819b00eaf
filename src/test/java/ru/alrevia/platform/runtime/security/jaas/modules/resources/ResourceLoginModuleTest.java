/*
 * Tests the resource-backed JAAS login module and its backing engine against a users file kept in
 * a temporary directory. setUp builds a resource service with a file provider rooted there,
 * activates ServiceHelper with it, and gives JaasHelper a mocked karaf realm whose single entry
 * names ResourceLoginModule with the users location, after putting the resource engine factory
 * into the helper's private field. login drives the module through initialize, login and commit
 * with a callback handler that answers name and password, so a rejected password surfaces as
 * FailedLoginException.
 */
package ru.alrevia.platform.runtime.security.jaas.modules.resources;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Principal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.FailedLoginException;

import org.apache.karaf.jaas.boot.principal.RolePrincipal;
import org.apache.karaf.jaas.config.JaasRealm;
import org.apache.karaf.jaas.modules.BackingEngine;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

import ru.alrevia.esb.resources.AlreviaResourceProvider;
import ru.alrevia.esb.resources.impl.file.FileResourceProvider;
import ru.alrevia.esb.resources.impl.service.AlreviaResourceServiceImpl;
import ru.alrevia.platform.runtime.security.jaas.JaasHelper;

class ResourceLoginModuleTest {

    /**
     * The file provider stores this location as .security/users.properties under the temporary
     * root, as both tests check.
     */
    static final String USERS = "alrevia-file-internal:.security/users.properties";

    @TempDir
    Path root;

    JaasHelper jaas = new JaasHelper();

    @BeforeEach
    void setUp() throws Exception {
        BundleContext context = mock(BundleContext.class);
        doReturn(mock(ServiceRegistration.class)).when(context)
                .registerService(eq(AlreviaResourceProvider.class), any(AlreviaResourceProvider.class), any());
        AlreviaResourceServiceImpl service = new AlreviaResourceServiceImpl(context);
        FileResourceProvider store = new FileResourceProvider();
        store.setRoot(root);
        service.addProvider(store);
        ServiceHelper helper = new ServiceHelper();
        helper.alreviaResourceService = service;
        helper.activate();

        Map<String, Object> options = new HashMap<>();
        options.put("users", USERS);
        // This id is the second argument getEntry and getBackingEngine use to reach the entry;
        // other ids find nothing.
        options.put("alrevia.id", "resource");
        options.put("org.apache.karaf.jaas.module", ResourceLoginModule.class.getName());
        JaasRealm realm = mock(JaasRealm.class);
        when(realm.getName()).thenReturn("karaf");
        when(realm.getEntries()).thenReturn(new AppConfigurationEntry[] { new AppConfigurationEntry(
                "org.apache.karaf.jaas.boot.ProxyLoginModule", AppConfigurationEntry.LoginModuleControlFlag.SUFFICIENT, options) });
        // engineFactories is private, so reflection sets it to a list holding only the resource
        // engine factory, which getBackingEngine then uses.
        java.lang.reflect.Field factories = JaasHelper.class.getDeclaredField("engineFactories");
        factories.setAccessible(true);
        factories.set(jaas, List.of(new ResourceBackingEngineFactory()));
        jaas.bindRealm(realm);
        jaas.activate();
    }

    Subject login(String user, String password) throws Exception {
        Subject subject = new Subject();
        // Answers a NameCallback with the user and casts every other callback to PasswordCallback.
        CallbackHandler handler = callbacks -> {
            for (Callback callback : callbacks) {
                if (callback instanceof NameCallback)
                    ((NameCallback) callback).setName(user);
                else
                    ((PasswordCallback) callback).setPassword(password.toCharArray());
            }
        };
        ResourceLoginModule module = new ResourceLoginModule();
        // The options come from the realm entry found by realm name and id, so the module sees the
        // users location.
        module.initialize(subject, handler, Map.of(), jaas.getEntry("karaf", "resource").getOptions());
        module.login();
        // Per JAAS, commit runs after a successful login and is the step that adds the principals
        // to the subject.
        module.commit();
        return subject;
    }

    static Set<String> roles(Subject subject) {
        // Keeps only role principal names; user and group principals are left out.
        return subject.getPrincipals(RolePrincipal.class).stream().map(Principal::getName).collect(Collectors.toSet());
    }

    @Test
    void usersAddedThroughTheBackingEngineLogIn() throws Exception {
        BackingEngine engine = JaasHelper.getInstance().getBackingEngine("karaf", "resource");
        engine.addUser("alice", "s3cret");
        engine.addRole("alice", "viewer");
        engine.addGroup("alice", "ops");
        // Roles come two ways, viewer directly and ssh through the ops group; a login must yield
        // both.
        engine.addGroupRole("ops", "ssh");

        // Engine changes reach the users file at once, without an explicit save.
        assertTrue(Files.readString(root.resolve(".security/users.properties")).contains("alice"));
        assertEquals(Set.of("viewer", "ssh"), roles(login("alice", "s3cret")));
        assertThrows(FailedLoginException.class, () -> login("alice", "wrong"));
        assertThrows(FailedLoginException.class, () -> login("bob", "s3cret"));
        // The group's own entry in the users file, with the _g_: prefix, must not work as a login.
        assertThrows(FailedLoginException.class, () -> login("_g_:ops", ""));

        // Leaving the group drops the role that came through it, and listGroups is empty
        // afterwards.
        engine.deleteGroup("alice", "ops");
        assertEquals(Set.of("viewer"), roles(login("alice", "s3cret")));
        assertTrue(engine.listGroups().isEmpty());
        engine.deleteUser("alice");
        assertTrue(engine.listUsers().isEmpty());
    }

    @Test
    void missingUsersResourceIsCreatedEmpty() throws Exception {
        // Login against an absent users file fails as a plain bad login, and the file is created
        // along the way.
        assertThrows(FailedLoginException.class, () -> login("karaf", "karaf"));
        assertTrue(Files.exists(root.resolve(".security/users.properties")));
        // An id with no realm entry yields no engine.
        assertNull(jaas.getBackingEngine("karaf", "other"));
    }
}
