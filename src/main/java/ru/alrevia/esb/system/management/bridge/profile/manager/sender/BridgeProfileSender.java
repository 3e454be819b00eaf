package ru.alrevia.esb.system.management.bridge.profile.manager.sender;

/**
 * Sends a bridge-profile command (create, start, stop, get, uninstall) to another ESB and returns
 * its JSON reply.
 */
public interface BridgeProfileSender {

    String sendOnOtherEsb(BridgeProfileType bridgeProfileType, String esbName, String command);
}
