/*
 * Keeps each system row stored through SystemService in step with a deployed bundle of type
 * profile and its default route. Install writes the row first, then installs and starts the bundle
 * and records the bundle's state back on the row. Start and stop look the row up by UUID, act on
 * the bundle rebuilt from that row, and save the bundle's new state. Stop and uninstall first take
 * down the system's connectors and one bridge profile per export-allowed name; uninstall also
 * drops permissions and default routes before removing the bundle and then the row. Restore
 * replays the stored bundles only when the restore flag is set.
 */
package ru.alrevia.esb.system.management.profile.manager;

import java.io.IOException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import ru.alrevia.esb.system.connector.entity.Connector;
import ru.alrevia.esb.system.jpa.SystemService;
import ru.alrevia.esb.system.jpa.entity.ExportAllowed;
import ru.alrevia.esb.system.jpa.entity.System;
import ru.alrevia.esb.system.management.bridge.profile.manager.BridgeProfileManager;
import ru.alrevia.esb.system.management.bridge.profile.manager.dto.BridgeProfileDto;
import ru.alrevia.esb.system.management.bundle.jpa.dto.BundleDto;
import ru.alrevia.esb.system.management.bundle.manager.BundleManager;
import ru.alrevia.esb.system.management.connector.manager.ConnectorManager;
import ru.alrevia.esb.system.management.permission.manager.PermissionManager;
import ru.alrevia.esb.system.management.profile.manager.dto.ProfileDto;
import ru.alrevia.esb.system.management.profile.manager.mapper.ProfileMapper;
import ru.alrevia.esb.system.management.route.manager.RouteManager;

public class ProfileManagerImpl implements ProfileManager {


    private static final Log LOG = LogFactory.getLog(ProfileManagerImpl.class);

    /**
     * Bundle type passed on install and uninstall; a bundle is addressed by system name, this type
     * and the version as a string, so all three must match between the two calls.
     */
    private static final String PROFILE = "profile";

    /**
     * Set only through setIsRestoreFromDB; while false, restore returns at once.
     */
    private boolean isRestoreFromDB;

    /**
     * Collaborators are filled by the setters below and must all be set before any method runs;
     * none of them is null-checked.
     */
    private BundleManager bundleManager;
    private SystemService systemService;
    private ProfileMapper profileMapper;
    private BridgeProfileManager bridgeProfileManager;
    private ConnectorManager connectorManager;
    private PermissionManager permissionManager;
    private RouteManager routeManager;

    @Override
    public BundleDto installProfile(ProfileDto profileDto) throws Exception {
        // Declared outside the try so that the catch can remove the row if a later step fails.
        System system = null;
        BundleDto bundle = null;
        try {
            system = systemService.create(profileMapper.toSystemEntity(profileDto));
            // Uses the name and version of the row returned by create, whose version
            // toSystemEntity derived through generateVersion, not the DTO's raw value.
            bundle = bundleManager.installAndStartBundle(
                    system.getName(),
                    PROFILE,
                    String.valueOf(system.getVersion()));
            // Persists the installed bundle's name, URL, type, status and version on the row, so
            // that start, stop and restore can later rebuild the BundleDto from it.
            systemService.setBundleEntity(system, profileMapper.toBundleEntity(bundle));
            // The default route is keyed by the DTO's name, while the bundle used the stored row's
            // name.
            routeManager.createDefaultRoute(profileDto.getName());
            // Recorded so that restore recreates the default route.
            system.setDefaultRoute(true);
            systemService.saveOrUpdate(system);
            return bundle;
        } catch (Exception ex) {
            // if something goes wrong - uninstall the installed bundle and delete profile from db
            if (bundle != null) {
                try {
                    bundleManager.uninstallBundle(
                            system.getName(),
                            PROFILE,
                            String.valueOf(system.getVersion()));
                } catch (Exception e) {
                    LOG.warn("Error from uninstall profile bundle " + system.getName(), e);
                }
            }
            systemService.remove(system);
            // The bundle, if installed, and the row are removed before the original exception
            // propagates to the caller.
            throw ex;
        }
    }

    @Override
    public BundleDto startProfile(ProfileDto profileDto) throws Exception {
        System system = systemService.getByUuid(profileDto.getUuid());
        // Starts the bundle rebuilt from the stored BundleEntity, then saves the returned state so
        // the row's status follows the bundle.
        BundleDto bundle = bundleManager.startBundle(profileMapper.toBundleDto(system.getBundleEntity()));
        systemService.setBundleEntity(system, profileMapper.toBundleEntity(bundle));
        return bundle;
    }

    @Override
    public BundleDto stopProfile(ProfileDto profileDto) throws Exception {
        System system = systemService.getByUuid(profileDto.getUuid());
        // Connectors and bridge profiles are stopped before the bundle itself.
        stopProfileDependency(system);
        BundleDto bundle = bundleManager.stopBundle(profileMapper.toBundleDto(system.getBundleEntity()));
        systemService.setBundleEntity(system, profileMapper.toBundleEntity(bundle));
        return bundle;
    }

    @Override
    public void uninstallProfile(ProfileDto profileDto) throws Exception {
        System system = systemService.getByUuid(profileDto.getUuid());
        // Order matters: connectors, bridge profiles, permissions and routes go first, then the
        // bundle by name, type and version, and the row last by its id.
        uninstallProfileDependency(system);
        bundleManager.uninstallBundle(
                system.getName(),
                PROFILE,
                String.valueOf(system.getVersion()));
        systemService.remove(system.getId());
    }

    @Override
    public ProfileDto getProfile(ProfileDto profileDto) throws Exception {
        // Only the UUID of the argument is used for the lookup.
        return profileMapper.toProfileDto(systemService.getByUuid(profileDto.getUuid()));
    }

    @Override
    public List<ProfileDto> getProfiles() throws Exception {
        // SystemService chooses the rows; each is mapped through toProfileDto, which takes its
        // status from the row's bundle entity.
        return profileMapper.toListProfiles(systemService.getFullSystemListByOriginIsEmpty());
    }

    @Override
    public List<ProfileDto> getPermissionsBySubject(String uuid) throws Exception {
        return profileMapper.toListProfiles(systemService.getFullSystemListByPermissionBySubject(uuid));
    }

    @Override
    public List<ProfileDto> getPermissionsByObject(String uuid) throws Exception {
        return profileMapper.toListProfiles(systemService.getFullSystemListByPermissionByObject(uuid));
    }

    @Override
    public void restore() throws Exception {
        if (!isRestoreFromDB) return;
        for (System system : systemService.getSystemList()) {
            // Only systems with a null or empty origin are restored; all others are skipped
            // entirely, including their default route.
            if (system.getOrigin() == null || system.getOrigin().isEmpty()) {
                try {
                    LOG.info("Restore profile of system " + system.getName());
                    // Tries to bring back the bundle recorded on the row. An IOException makes it
                    // reinstall the bundle from scratch, while any other exception propagates and
                    // stops the loop.
                    bundleManager.restore(profileMapper.toBundleDto(system.getBundleEntity()));
                } catch (IOException e) {
                    // if IOException is thrown recreate bundle
                    LOG.warn("Recreate profile of system " + system.getName());
                    restoreProfile(system);
                }
                //create default route for system
                try {
                    // The route is recreated only for systems flagged for a default route; a
                    // failure is logged with the system name and rethrown, so the remaining
                    // systems are not restored.
                    if(system.getDefaultRoute()) {
                        routeManager.createDefaultRoute(system.getName());
                    }
                } catch (Exception e) {
                    LOG.warn("Error from create default route " + system.getName());
                    throw e;
                }
            }
        }
    }


    private void restoreProfile(System system) throws Exception {
        // Installs without starting, copies the row's recorded status onto the new BundleDto,
        // passes it to checkCurrentBundleStatus, and then saves that BundleDto back on the row.
        BundleDto bundle = bundleManager.installBundle(system.getName(), PROFILE, String.valueOf(system.getVersion()));
        bundle.setStatus(profileMapper.toBundleDto(system.getBundleEntity()).getStatus());
        bundleManager.checkCurrentBundleStatus(bundle);
        systemService.setBundleEntity(system, profileMapper.toBundleEntity(bundle));
    }


    private void stopProfileDependency(System system) throws Exception {
        // A null connector set is skipped.
        if (system.getConnectors() != null)
            for (Connector connector : system.getConnectors()) {
                connectorManager.stopConnector(connector);
            }
        // A single BridgeProfileDto carrying the system's UUID, origin and creator is reused, and
        // only its ESB name changes per entry. For example, exports A and B give two stop calls,
        // with esbName A and then B.
        BridgeProfileDto bridgeProfileDto = profileMapper.toBridgeProfileDto(system);
        for (ExportAllowed exportAllowed : system.getExportAllowed()) {
            bridgeProfileDto.setEsbName(exportAllowed.getName());
            bridgeProfileManager.stopBridgeProfile(bridgeProfileDto);
        }
    }

    private void uninstallProfileDependency(System system) throws Exception {
        if (system.getConnectors() != null)
            for (Connector connector : system.getConnectors()) {
                connectorManager.uninstallConnector(connector);
            }
        BridgeProfileDto bridgeProfileDto = profileMapper.toBridgeProfileDto(system);
        for (ExportAllowed exportAllowed : system.getExportAllowed()) {
            bridgeProfileDto.setEsbName(exportAllowed.getName());
            bridgeProfileManager.uninstallBridgeProfile(bridgeProfileDto);
        }
        // Permissions are removed by the system's database id.
        permissionManager.removeAllPermission(system.getId());
        //remove default routes
        routeManager.uninstallDefaultRoute(system.getName());
        // Both the plain name and the name with -default-route are uninstalled; for example,
        // system crm removes crm and crm-default-route.
        routeManager.uninstallDefaultRoute(system.getName() + "-default-route");
    }

    public void setProfileMapper(ProfileMapper profileMapper) {
        this.profileMapper = profileMapper;
    }

    public void setBundleManager(BundleManager bundleManager) {
        this.bundleManager = bundleManager;
    }

    public void setSystemService(SystemService systemService) {
        this.systemService = systemService;
    }

    public void setBridgeProfileManager(BridgeProfileManager bridgeProfileManager) {
        this.bridgeProfileManager = bridgeProfileManager;
    }

    public void setRouteManager(RouteManager routeManager) {
        this.routeManager = routeManager;
    }

    public void setConnectorManager(ConnectorManager connectorManager) {
        this.connectorManager = connectorManager;
    }

    public void setPermissionManager(PermissionManager permissionManager) {
        this.permissionManager = permissionManager;
    }

    public void setIsRestoreFromDB(String isRestoreFromDB) {
        // Boolean.parseBoolean yields true only for "true" in any letter case, so null, an empty
        // string or "yes" all leave restore off.
        this.isRestoreFromDB = Boolean.parseBoolean(isRestoreFromDB);
    }
}
