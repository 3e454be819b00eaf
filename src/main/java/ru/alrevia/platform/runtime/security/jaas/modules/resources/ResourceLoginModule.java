/*
 * Checks a username and password against a users resource and, on success, gives the subject its
 * user, role and group principals. Each login reads the resource fresh and collects the
 * credentials through the callback handler. It checks the password against the first item of the
 * user's entry, then walks the remaining items into principals. initialize must run before login.
 */
package ru.alrevia.platform.runtime.security.jaas.modules.resources;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

import org.apache.karaf.jaas.boot.principal.GroupPrincipal;
import org.apache.karaf.jaas.boot.principal.RolePrincipal;
import org.apache.karaf.jaas.boot.principal.UserPrincipal;
import org.apache.karaf.jaas.modules.AbstractKarafLoginModule;
import org.apache.karaf.jaas.modules.JAASUtils;

import ru.alrevia.platform.runtime.security.jaas.utils.PropertiesWithCallback;
import ru.alrevia.platform.runtime.security.jaas.utils.ResourceCallback;

/**
 * JAAS login module whose users live in a resource of the store, named by the option "users".
 * Lines read "user = password,role,...,_g_:group" and "_g_\:group = role,...", as in Karaf's
 * users.properties.
 */
public class ResourceLoginModule extends AbstractKarafLoginModule {

	private static final String USER_FILE = "users";
	private static final String GROUP_PREFIX = "_g_:";

	private String usersResource;

	@Override
	public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState, Map<String, ?> options) {
		// sharedState is not passed on, since the base method takes only the subject, the handler
		// and the options.
		super.initialize(subject, callbackHandler, options);
		// The "users" option names the resource. If it is absent, this stays null and every login
		// throws.
		usersResource = JAASUtils.getString(options, USER_FILE);
	}

	@Override
	public boolean login() throws LoginException {
		if (usersResource == null)
			throw new LoginException("The property users may not be null");
		// A new properties object is built on each login, so changes to the store are seen without
		// a restart. The comment text becomes the content of a resource that does not exist yet.
		PropertiesWithCallback users = new PropertiesWithCallback(new ResourceCallback(usersResource, "# Auto created users resource"));
		try {
			users.load();
		} catch (Exception e) {
			throw new LoginException("Unable to load users resource " + usersResource + ": " + e.getMessage());
		}

		NameCallback nameCallback = new NameCallback("Username: ");
		PasswordCallback passwordCallback = new PasswordCallback("Password: ", false);
		try {
			callbackHandler.handle(new Callback[] { nameCallback, passwordCallback });
		} catch (IOException e) {
			throw new LoginException(e.getMessage());
		} catch (UnsupportedCallbackException e) {
			throw new LoginException(e.getMessage() + " not available to obtain information from user");
		}
		user = nameCallback.getName();
		if (user == null)
			throw new FailedLoginException("Username can not be null");
		// Group keys share the map, so this stops a group entry from being used as a login with
		// its first role taken as a password.
		if (user.startsWith(GROUP_PREFIX))
			throw new FailedLoginException("login failed");
		char[] password = passwordCallback.getPassword();
		if (password == null)
			throw new FailedLoginException("Password can not be null");

		// An unknown user and a wrong password both give "login failed".
		String userInfos = users.get(user);
		if (userInfos == null)
			throw new FailedLoginException("login failed");
		// infos[0] is passed to checkPassword untrimmed, while the roles below are trimmed.
		String[] infos = userInfos.split(",");
		if (!checkPassword(new String(password), infos[0]))
			throw new FailedLoginException("login failed");

		principals = new HashSet<>();
		principals.add(new UserPrincipal(user));
		for (int i = 1; i < infos.length; i++) {
			String name = infos[i].trim();
			// Example: with "bob = pw,admin,_g_:ops" and "_g_:ops = viewer", the principals are
			// user bob, role admin, group ops and role viewer.
			if (name.startsWith(GROUP_PREFIX)) {
				String groupName = name.substring(GROUP_PREFIX.length());
				principals.add(new GroupPrincipal(groupName));
				String groupInfo = users.get(name);
				// A referenced group with no entry still yields its group principal, but no roles.
				if (groupInfo != null) {
					for (String role : groupInfo.split(",")) {
						if (!role.trim().isEmpty())
							principals.add(new RolePrincipal(role.trim()));
					}
				}
			} else if (!name.isEmpty()) {
				principals.add(new RolePrincipal(name));
			}
		}
		// The base class's commit relies on succeeded and principals set here.
		succeeded = true;
		return true;
	}
}
