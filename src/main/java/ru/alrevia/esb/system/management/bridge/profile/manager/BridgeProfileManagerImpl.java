/*
 * Carries out bridge-profile commands by sending a local system record to another ESB and parsing
 * the reply. Each remote operation loads the system by the profile UUID, checks the target ESB
 * name against the bridge service's current list, changes the system's export permission for that
 * ESB, maps the system to a BridgeProfileType and sends it with a command word. The JSON reply is
 * parsed with Gson into a BundleDto, or a BridgeProfileType for get. Listing profiles and ESB
 * names uses local data only. All four collaborators arrive through setters and must be set before
 * any method is called.
 */
package ru.alrevia.esb.system.management.bridge.profile.manager;

import com.google.gson.Gson;

import java.util.List;

import ru.alrevia.esb.system.common.exception.EsbNotFound;
import ru.alrevia.esb.system.jpa.SystemService;
import ru.alrevia.esb.system.management.bridge.profile.manager.dto.BridgeProfileDto;
import ru.alrevia.esb.system.management.bridge.profile.manager.mapper.BridgeProfileMapper;
import ru.alrevia.esb.system.management.bridge.profile.manager.sender.BridgeProfileSender;
import ru.alrevia.esb.system.management.bridge.profile.manager.sender.BridgeProfileType;
import ru.alrevia.esb.system.management.bridge.profile.manager.service.BridgeService;
import ru.alrevia.esb.system.management.bundle.jpa.dto.BundleDto;

public class BridgeProfileManagerImpl implements BridgeProfileManager {

    /**
     * One Gson instance is shared by every call and every instance; Gson is thread-safe, so
     * concurrent requests can use it.
     */
    private static final Gson gson = new Gson();

    private BridgeProfileSender bridgeProfileSender;
    private SystemService systemService;
    private BridgeProfileMapper bridgeProfileMapper;
    private BridgeService bridgeService;


    @Override
    public BundleDto installBridgeProfile(BridgeProfileDto bridgeProfileDto) throws Exception {
        // Unlike the other commands, install grants the export permission before checking the ESB
        // name, so the check sits inside the try and an unknown name also undoes the grant.
        ru.alrevia.esb.system.jpa.entity.System system = systemService.getByUuid(bridgeProfileDto.getProfileUuid());

        systemService.addExportAllowed(system, bridgeProfileDto.getEsbName());

        try {
            checkOnConnectEsbBridge(bridgeProfileDto.getEsbName());

            // A reply that is not valid JSON makes Gson throw, and the catch below turns that into
            // a rollback as well; a null reply parses to null.
            BundleDto bundleDto = gson.
                    fromJson(sendOnOtherEsb(system, bridgeProfileDto.getEsbName(), "create"),
                            BundleDto.class);

            return bundleDto;
        } catch (Exception ex) {
            // roll back the export permission if the remote install fails
            systemService.removeExportAllowed(system, bridgeProfileDto.getEsbName());
            // Rethrowing hands the caller the original exception after the rollback; if
            // removeExportAllowed itself throws, its exception replaces the original.
            throw ex;
        }
    }

    @Override
    public BundleDto startBridgeProfile(BridgeProfileDto bridgeProfileDto) throws Exception {
        ru.alrevia.esb.system.jpa.entity.System system = systemService.getByUuid(bridgeProfileDto.getProfileUuid());
        // The name is checked before the permission is touched, so an unknown ESB throws
        // EsbNotFound with no change to the system.
        checkOnConnectEsbBridge(bridgeProfileDto.getEsbName());
        // Start, stop and get each grant the permission again before sending, and none of them
        // removes it if the send fails.
        systemService.addExportAllowed(system, bridgeProfileDto.getEsbName());
        BundleDto bundleDto = gson.
                fromJson(sendOnOtherEsb(system, bridgeProfileDto.getEsbName(), "start"),
                        BundleDto.class);
        return bundleDto;
    }

    @Override
    public BundleDto stopBridgeProfile(BridgeProfileDto bridgeProfileDto) throws Exception {
        ru.alrevia.esb.system.jpa.entity.System system = systemService.getByUuid(bridgeProfileDto.getProfileUuid());
        checkOnConnectEsbBridge(bridgeProfileDto.getEsbName());
        systemService.addExportAllowed(system, bridgeProfileDto.getEsbName());
        BundleDto bundleDto = gson.
                fromJson(sendOnOtherEsb(system, bridgeProfileDto.getEsbName(), "stop"),
                        BundleDto.class);
        return bundleDto;
    }

    @Override
    public BridgeProfileType getBridgeProfile(BridgeProfileDto request) throws Exception {
        ru.alrevia.esb.system.jpa.entity.System system = systemService.getByUuid(request.getProfileUuid());
        checkOnConnectEsbBridge(request.getEsbName());
        systemService.addExportAllowed(system, request.getEsbName());
        // For get, the reply is parsed as a BridgeProfileType rather than a BundleDto.
        BridgeProfileType response = gson.
                fromJson(sendOnOtherEsb(system, request.getEsbName(), "get"),
                        BridgeProfileType.class);

        return response;
    }

    @Override
    public List<BridgeProfileType> getBridgeProfiles() throws Exception {
        // No ESB is contacted: the systems come from getFullSystemListByNotOrigin and are mapped
        // one by one in list order.
        return bridgeProfileMapper.toBridgeProfileTypes(systemService.getFullSystemListByNotOrigin());
    }

    @Override
    public BundleDto uninstallBridgeProfile(BridgeProfileDto bridgeProfileDto) throws Exception {
        ru.alrevia.esb.system.jpa.entity.System system = systemService.getByUuid(bridgeProfileDto.getProfileUuid());
        checkOnConnectEsbBridge(bridgeProfileDto.getEsbName());
        // Uninstall revokes the permission before the remote call and does not restore it if that
        // call fails.
        systemService.removeExportAllowed(system, bridgeProfileDto.getEsbName());
        BundleDto bundleDto = gson.
                fromJson(sendOnOtherEsb(system, bridgeProfileDto.getEsbName(), "uninstall"),
                        BundleDto.class);
        return bundleDto;
    }

    @Override
    public List<String> getListEsb() throws Exception {
        return bridgeService.getEsbList();
    }

    /**
     * The parameter named exportAllowed receives the target ESB name. Only the fields that
     * toBridgeProfileType copies reach the remote side: name, status, uuid, createdBy, editedBy,
     * description, version and origin. The raw reply string is returned for the caller to parse.
     */
    private String sendOnOtherEsb(ru.alrevia.esb.system.jpa.entity.System system, String exportAllowed, String command) {
        return bridgeProfileSender.sendOnOtherEsb(
                bridgeProfileMapper.toBridgeProfileType(system),
                exportAllowed,
                command);
    }


    /**
     * Fetches the ESB list fresh on every call and tests it with List.contains, so the name must
     * equal an entry exactly, including case.
     */
    public void checkOnConnectEsbBridge(String esbName) {
        if (!bridgeService.getEsbList().contains(esbName)) {
            throw new EsbNotFound("ESB not found {" + esbName + "}");
        }
    }

    public void setSystemService(SystemService systemService) {
        this.systemService = systemService;
    }

    public void setBridgeProfileMapper(BridgeProfileMapper bridgeProfileMapper) {
        this.bridgeProfileMapper = bridgeProfileMapper;
    }

    public void setBridgeService(BridgeService bridgeService) {
        this.bridgeService = bridgeService;
    }

    public void setBridgeProfileSender(BridgeProfileSender bridgeProfileSender) {
        this.bridgeProfileSender = bridgeProfileSender;
    }
}
