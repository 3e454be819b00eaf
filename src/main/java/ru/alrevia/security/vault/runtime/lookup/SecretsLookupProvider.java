package ru.alrevia.security.vault.runtime.lookup;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;

import ru.alrevia.security.vault.runtime.AlreviaVault;

/**
 * Looks secrets up in the registered vaults for code that is not wired by a container (the Camel
 * properties function).
 */
@Component(service = SecretsLookupProvider.class, immediate = true)
public class SecretsLookupProvider {

	private static volatile SecretsLookupProvider INSTANCE;

	private final List<AlreviaVault> vaults = new CopyOnWriteArrayList<>();

	@Activate
	public void activate() {
		INSTANCE = this;
	}

	@Deactivate
	public void deactivate() {
		INSTANCE = null;
	}

	@Reference(cardinality = ReferenceCardinality.MULTIPLE, policy = ReferencePolicy.DYNAMIC, unbind = "removeVault")
	public void addVault(AlreviaVault vault) {
		vaults.add(vault);
	}

	public void removeVault(AlreviaVault vault) {
		vaults.remove(vault);
	}

	/**
	 * The secret stored under the alias in the first vault that holds it; null when none does.
	 */
	public static String lookupSecret(String alias) {
		SecretsLookupProvider provider = INSTANCE;
		if (provider == null) {
			return null;
		}
		for (AlreviaVault vault : provider.vaults) {
			String value = vault.getData(alias);
			if (value != null) {
				return value;
			}
		}
		return null;
	}
}
