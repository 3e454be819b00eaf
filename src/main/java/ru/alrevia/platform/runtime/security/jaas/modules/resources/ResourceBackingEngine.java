/*
 * Edits the user and group entries of a PropertiesWithCallback. A user's value is a comma list
 * with the password first, then roles and group references that start with GROUP_PREFIX. A group's
 * key is GROUP_PREFIX plus its name, and its value is a list of roles. infos parses a value and
 * store joins it back, and every change is saved through the callback at once. A failed save
 * surfaces as UncheckedIOException.
 */
package ru.alrevia.platform.runtime.security.jaas.modules.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.karaf.jaas.boot.principal.GroupPrincipal;
import org.apache.karaf.jaas.boot.principal.RolePrincipal;
import org.apache.karaf.jaas.boot.principal.UserPrincipal;
import org.apache.karaf.jaas.modules.BackingEngine;
import org.apache.karaf.jaas.modules.encryption.EncryptionSupport;

import ru.alrevia.platform.runtime.security.jaas.utils.PropertiesWithCallback;

/**
 * Manages the users of a ResourceLoginModule realm, in the line format of Karaf's
 * users.properties ("user = password,role,_g_:group", "_g_\:group = role,..."); every change is
 * saved back to the resource.
 */
public class ResourceBackingEngine implements BackingEngine {

	/**
	 * This is the same object the caller holds, so the caller sees every edit made here.
	 */
	protected final PropertiesWithCallback users;
	protected final EncryptionSupport encryptionSupport;

	public ResourceBackingEngine(PropertiesWithCallback users, EncryptionSupport encryptionSupport) {
		this.users = users;
		this.encryptionSupport = encryptionSupport;
	}

	@Override
	public void addUser(String username, String password) {
		// Names that start with the prefix are kept for group entries.
		if (username.startsWith(GROUP_PREFIX))
			throw new IllegalArgumentException("Prefix not permitted: " + GROUP_PREFIX);
		List<String> infos = infos(username);
		String encrypted = encryptionSupport == null ? password : encryptionSupport.encrypt(password);
		// A new user gets the password as its only item. For an existing user only the first item
		// changes, so roles and groups stay.
		if (infos.isEmpty())
			infos.add(encrypted);
		else
			infos.set(0, encrypted);
		store(username, infos);
	}

	@Override
	public void deleteUser(String username) {
		// Group references go first, through deleteGroup, which also drops a group entry once no
		// user refers to it. Each step saves on its own.
		for (GroupPrincipal group : listGroups(new UserPrincipal(username)))
			deleteGroup(username, group.getName());
		users.remove(username);
		save();
	}

	@Override
	public List<UserPrincipal> listUsers() {
		List<UserPrincipal> result = new ArrayList<>();
		for (String name : users.keySet()) {
			if (!name.startsWith(GROUP_PREFIX))
				result.add(new UserPrincipal(name));
		}
		return result;
	}

	@Override
	public UserPrincipal lookupUser(String username) {
		// Group keys exist in the same map but are never reported as users.
		return users.containsKey(username) && !username.startsWith(GROUP_PREFIX) ? new UserPrincipal(username) : null;
	}

	@Override
	public List<RolePrincipal> listRoles(Principal principal) {
		String name = principal instanceof GroupPrincipal ? GROUP_PREFIX + principal.getName() : principal.getName();
		List<RolePrincipal> result = new ArrayList<>();
		List<String> infos = infos(name);
		// A user entry starts at index 1 to skip the password, while a group entry has no password
		// and starts at 0. Example: with "bob = pw,admin,_g_:ops" and "_g_:ops = viewer,admin",
		// the result is [admin, viewer], because the group's admin is skipped as already present.
		for (int i = name.startsWith(GROUP_PREFIX) ? 0 : 1; i < infos.size(); i++) {
			String item = infos.get(i);
			if (item.startsWith(GROUP_PREFIX)) {
				for (RolePrincipal role : listRoles(new GroupPrincipal(item.substring(GROUP_PREFIX.length()))))
					if (!result.contains(role))
						result.add(role);
			} else if (!item.isEmpty()) {
				result.add(new RolePrincipal(item));
			}
		}
		return result;
	}

	@Override
	public void addRole(String username, String role) {
		List<String> infos = infos(username);
		// A user with no entry is ignored. The duplicate check starts at index 1, so a role equal
		// to the password is not taken as present.
		if (infos.isEmpty() || infos.subList(1, infos.size()).contains(role))
			return;
		infos.add(role);
		store(username, infos);
	}

	@Override
	public void deleteRole(String username, String role) {
		List<String> infos = infos(username);
		// Removing through the subList changes the backing list from index 1 on, so the password
		// is never removed. Only the first matching role goes.
		if (infos.size() > 1 && infos.subList(1, infos.size()).remove(role))
			store(username, infos);
	}

	@Override
	public List<GroupPrincipal> listGroups(UserPrincipal user) {
		List<GroupPrincipal> result = new ArrayList<>();
		List<String> infos = infos(user.getName());
		for (int i = 1; i < infos.size(); i++) {
			if (infos.get(i).startsWith(GROUP_PREFIX))
				result.add(new GroupPrincipal(infos.get(i).substring(GROUP_PREFIX.length())));
		}
		return result;
	}

	@Override
	public Map<GroupPrincipal, String> listGroups() {
		Map<GroupPrincipal, String> result = new HashMap<>();
		for (String name : users.keySet()) {
			if (name.startsWith(GROUP_PREFIX))
				result.put(new GroupPrincipal(name.substring(GROUP_PREFIX.length())), users.get(name));
		}
		return result;
	}

	@Override
	public void addGroup(String username, String group) {
		// The group entry is created even when addRole then ignores the user because the user has
		// no entry.
		createGroup(group);
		addRole(username, GROUP_PREFIX + group);
	}

	@Override
	public void createGroup(String group) {
		String name = GROUP_PREFIX + group;
		if (!users.containsKey(name)) {
			users.put(name, "");
			save();
		}
	}

	@Override
	public void deleteGroup(String username, String group) {
		deleteRole(username, GROUP_PREFIX + group);
		// The group entry stays while any user still refers to it, and is removed only once
		// unused.
		for (String name : users.keySet()) {
			if (!name.startsWith(GROUP_PREFIX) && infos(name).contains(GROUP_PREFIX + group))
				return;
		}
		users.remove(GROUP_PREFIX + group);
		save();
	}

	@Override
	public void addGroupRole(String group, String role) {
		List<String> infos = infos(GROUP_PREFIX + group);
		// A group with no entry gets one here, holding just this role.
		if (!infos.contains(role)) {
			infos.add(role);
			store(GROUP_PREFIX + group, infos);
		}
	}

	@Override
	public void deleteGroupRole(String group, String role) {
		List<String> infos = infos(GROUP_PREFIX + group);
		if (infos.remove(role))
			store(GROUP_PREFIX + group, infos);
	}

	protected List<String> infos(String name) {
		String value = users.get(name);
		List<String> result = new ArrayList<>();
		// A null or blank value gives an empty list. Items are trimmed, and inner empty items
		// stay, so "pw,,admin" becomes ["pw", "", "admin"].
		if (value != null && !value.trim().isEmpty())
			for (String item : value.split(","))
				result.add(item.trim());
		return result;
	}

	protected void store(String name, List<String> infos) {
		// Items are joined without spaces, so a stored "pw, admin" is written back as "pw,admin".
		users.put(name, String.join(",", infos));
		save();
	}

	protected void save() {
		try {
			// BackingEngine methods declare no checked exceptions, so the IOException is wrapped.
			users.save();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
