/*
 * Declares the bridge-profile operations: install, start, stop, uninstall and fetch a profile on
 * another named ESB, list the local bridge profiles, and list the ESB names that can be targeted.
 * Every method declares a checked Exception, so callers must handle or propagate it.
 */
package ru.alrevia.esb.system.management.bridge.profile.manager;

import java.util.List;

import ru.alrevia.esb.system.management.bridge.profile.manager.dto.BridgeProfileDto;
import ru.alrevia.esb.system.management.bridge.profile.manager.sender.BridgeProfileType;
import ru.alrevia.esb.system.management.bundle.jpa.dto.BundleDto;

public interface BridgeProfileManager {

    BundleDto installBridgeProfile(BridgeProfileDto bridgeProfileDto) throws Exception;

    BundleDto startBridgeProfile(BridgeProfileDto bridgeProfileDto) throws Exception;

    BundleDto stopBridgeProfile(BridgeProfileDto bridgeProfileDto) throws Exception;

    BridgeProfileType getBridgeProfile(BridgeProfileDto bridgeProfileDto) throws Exception;

    List<BridgeProfileType> getBridgeProfiles() throws Exception;

    BundleDto uninstallBridgeProfile(BridgeProfileDto bridgeProfileDto) throws Exception;

    /**
     * In the implementation shown, the names returned here are the same list that the remote
     * operations check their esbName against.
     */
    List<String> getListEsb() throws Exception;
}
