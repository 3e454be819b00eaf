package ru.alrevia.esb.system.management.bridge.profile.manager.service;

import java.util.List;

/**
 * The other ESBs this one is bridged to.
 */
public interface BridgeService {

    List<String> getEsbList();
}
