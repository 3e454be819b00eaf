/*
 * Manages connectors by pairing a database record, kept through ConnectorService, with an
 * installed bundle driven through BundleManager. Templates from TemplateCollector supply each
 * bundle's file, location and default parameters. Install writes the record first, then installs
 * and starts the bundle and stores its resulting state on the record, undoing both on failure.
 * Start, stop and uninstall either look the connector up by system UUID and name or take an
 * entity, act on the bundle built from its stored bundle entity, and write the new state back.
 * restore, when enabled, re-registers configured templates and brings back every stored
 * connector's bundle, rebuilding it from its template when that fails with IOException.
 */
package ru.alrevia.esb.system.management.connector.manager;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import ru.alrevia.esb.system.common.exception.TemplateNotFound;
import ru.alrevia.esb.system.connector.entity.Connector;
import ru.alrevia.esb.system.connector.impl.ConnectorService;
import ru.alrevia.esb.system.core.template.Template;
import ru.alrevia.esb.system.core.template.TemplateCollector;
import ru.alrevia.esb.system.jpa.SystemService;
import ru.alrevia.esb.system.management.bundle.jpa.dto.BundleDto;
import ru.alrevia.esb.system.management.bundle.jpa.dto.BundleStatus;
import ru.alrevia.esb.system.management.bundle.jpa.entity.BundleEntity;
import ru.alrevia.esb.system.management.bundle.manager.BundleManager;
import ru.alrevia.esb.system.management.connector.manager.dto.ConnectorDto;
import ru.alrevia.esb.system.management.connector.manager.mapper.ConnectorMapper;

public class ConnectorManagerImpl implements ConnectorManager {

    private static final Log LOG = LogFactory.getLog(ConnectorManagerImpl.class);
    /**
     * Type value passed with every install and uninstall call to the bundle manager, next to the
     * bundle name and the connector version.
     */
    private static final String CONNECTOR = "connector";

    /**
     * Set only from a string through setIsRestoreFromDB; while it is false, restore returns at
     * once and does nothing.
     */
    private boolean isRestoreFromDB;

    private BundleManager bundleManager;
    private TemplateCollector templateCollector;
    /**
     * Templates given through configuration; only restore reads this field, registering each one
     * in the collector.
     */
    private List<Template> templateList;
    private SystemService systemService;
    private ConnectorService connectorService;
    private ConnectorMapper connectorMapper;

    @Override
    public BundleDto installConnector(ConnectorDto connectorDto) throws Exception {
        // Resolved first, so an unknown template fails with TemplateNotFound before any connector
        // record is written.
        URL templateUrl = getTemplateLocation(connectorDto.getTemplateName());
        ru.alrevia.esb.system.jpa.entity.System system = systemService.getByUuid(connectorDto.getSystemUuid());
        // The record is saved before its bundle exists; if anything in the try block fails, the
        // catch block removes it again.
        Connector connector = connectorService.addConnector(system, connectorMapper.toConnectorEntity(connectorDto));
        Template template = getTemplate(connectorDto.getTemplateName());
        // Stays null when installAndStartBundle itself throws; then there is no bundle to
        // uninstall and only the record is removed.
        BundleDto bundle = null;
        try {
            // Caller parameters are passed with template defaults filled in, and the bundle is
            // installed and started in one step. The connector's name in the bundle's name gives
            // each connector of a template its own bundle.
            bundle = bundleManager.installAndStartBundle(system.getName(), template.getTemplateName() + "-" + connector.getName(),
                    template.getTemplateFileName(), CONNECTOR, String.valueOf(connector.getVersion()),
                    templateUrl, mergeParams(connectorDto.getTemplateName(), connectorDto.getConnectorParams()));
            // If storing the bundle state fails here, bundle is already set, so the catch block
            // also uninstalls the new bundle.
            connectorService.setBundleEntity(connector, connectorMapper.toBundleEntity(bundle));
            return bundle;
        } catch (Exception ex) {
            if (bundle != null) {
                try {
                    // A failing uninstall is only logged, so that the record is still removed and
                    // the original exception is the one thrown.
                    bundleManager.uninstallBundleByName(bundle.getBundleName(), CONNECTOR, String.valueOf(connector.getVersion()));
                } catch (Exception e) {
                    LOG.warn("Error from uninstall connector bundle " + bundle.getBundleName(), e);
                }
            }
            connectorService.removeConnector(connector);
            throw ex;
        }
    }

    @Override
    public BundleDto startConnector(ConnectorDto connectorDto) throws Exception {
        // The connector is looked up by system UUID and connector name, as install stores it.
        Connector connector = connectorService.getConnectorByName(connectorDto.getSystemUuid(), connectorDto.getName());
        // The stored bundle entity becomes a BundleDto for the bundle manager, and the DTO it
        // returns replaces the stored entity, so the record holds the status after the call.
        BundleDto bundle = bundleManager.startBundle(connectorMapper.toBundleDto(connector.getBundleEntity()));
        connectorService.setBundleEntity(connector, connectorMapper.toBundleEntity(bundle));
        return bundle;
    }

    @Override
    public BundleDto startConnector(Connector connector) throws Exception {
        // Same steps as the DTO variant, for a connector entity the caller already holds.
        BundleDto bundle = bundleManager.startBundle(connectorMapper.toBundleDto(connector.getBundleEntity()));
        connectorService.setBundleEntity(connector, connectorMapper.toBundleEntity(bundle));
        return bundle;
    }

    @Override
    public BundleDto stopConnector(ConnectorDto connectorDto) throws Exception {
        Connector connector = connectorService.getConnectorByName(connectorDto.getSystemUuid(), connectorDto.getName());
        // Mirrors start: the bundle state returned after stopping is written back onto the record.
        BundleDto bundle = bundleManager.stopBundle(connectorMapper.toBundleDto(connector.getBundleEntity()));
        connectorService.setBundleEntity(connector, connectorMapper.toBundleEntity(bundle));
        return bundle;
    }

    @Override
    public BundleDto stopConnector(Connector connector) throws Exception {
        BundleDto bundle = bundleManager.stopBundle(connectorMapper.toBundleDto(connector.getBundleEntity()));
        connectorService.setBundleEntity(connector, connectorMapper.toBundleEntity(bundle));
        return bundle;
    }

    @Override
    public BundleDto uninstallConnector(ConnectorDto connectorDto) throws Exception {
        Connector connector = connectorService.getConnectorByName(connectorDto.getSystemUuid(), connectorDto.getName());
        BundleEntity bundleEntity = connector.getBundleEntity();
        // The bundle name comes from the stored bundle entity and the version from the connector;
        // the record is removed only after the uninstall returns, so a failed uninstall leaves it
        // in place.
        bundleManager.uninstallBundleByName(bundleEntity.getName(), CONNECTOR, String.valueOf(connector.getVersion()));
        connectorService.removeConnector(connector);
        // A new DTO carrying the connector's name, not the bundle's, with UNINSTALL status is
        // returned, since the record no longer exists.
        return new BundleDto(connector.getName(), BundleStatus.UNINSTALL);
    }

    @Override
    public BundleDto uninstallConnector(Connector connector) throws Exception {
        BundleEntity bundleEntity = connector.getBundleEntity();
        bundleManager.uninstallBundleByName(bundleEntity.getName(), CONNECTOR, String.valueOf(connector.getVersion()));
        connectorService.removeConnector(connector);
        return new BundleDto(connector.getName(), BundleStatus.UNINSTALL);
    }

    @Override
    public List<ConnectorDto> getListConnector() {
        return connectorMapper.toConnectorDtos(connectorService.getListConnector());
    }

    @Override
    public List<Template> getTemplates() {
        // Built anew on every call in the order of the collector's reference names; this local
        // list shadows the templateList field, which stays untouched.
        List<Template> templateList = new ArrayList<>();
        for (String referenceName : templateCollector.getReferenceNames()) {
            templateList.add(templateCollector.getReference(referenceName));
        }
        return templateList;
    }

    @Override
    public Template getTemplate(String templateName) {
        return templateCollector.getReference(templateName);
    }

    /**
     * Примешивает к параметрам, передаваемым извне, недостающие параметры шаблона
     */
    private Map<String, String> mergeParams(String templateName, Map<String, String> params) {
        // A null map from the caller becomes an empty one; a non-null map is changed in place and
        // returned.
        if (params == null) {
            params = new HashMap<>();
        }
        // A template without parameters leaves the caller's values as they are.
        if (templateCollector.getReference(templateName).getParams() == null) {
            return params;
        }
        for (Map.Entry<String, String> entry : templateCollector.getReference(templateName).getParams().entrySet()) {
            // Caller values win over template defaults: caller {port=9090} with template
            // {port=8080, host=h} gives {port=9090, host=h}.
            if (!params.containsKey(entry.getKey())) {
                params.put(entry.getKey(), entry.getValue());
            }
        }
        return params;
    }

    private URL getTemplateLocation(String templateName) throws TemplateNotFound {
        try {
            // A missing template shows up here as a NullPointerException on the lookup result and
            // is rethrown as TemplateNotFound naming the template.
            return templateCollector.getReference(templateName).getTemplateLocation();
        } catch (NullPointerException e) {
            throw new TemplateNotFound("Template " + templateName + " not found", e);
        }
    }

    @Override
    public void restore() throws Exception {
        if (!isRestoreFromDB) return;
        // Templates registered by the same Blueprint container reach the collector only after this
        // runs, so that container's own templates are collected here first.
        if (templateList != null) {
            for (Template template : templateList) {
                templateCollector.register(template);
            }
        }
        for (Connector connector : connectorService.getListConnector()) {
            // One connector that cannot be brought back is logged and skipped, so it cannot fail
            // the container that restores the others.
            try {
                try {
                    LOG.info("Restore connector " + connector.getName());
                    // The bundle is restored from its stored state; only an IOException falls
                    // through to rebuilding the bundle from its template, and any other failure
                    // goes to the outer handler.
                    bundleManager.restore(connectorMapper.toBundleDto(connector.getBundleEntity()));
                } catch (IOException e) {
                    LOG.warn("Recreate connector " + connector.getName());
                    restoreConnector(connector);
                }
            } catch (Exception e) {
                LOG.error("Connector " + connector.getName() + " not restored", e);
            }
        }
    }

    private void restoreConnector(Connector connector) throws Exception {
        URL templateUrl = getTemplateLocation(connector.getTemplateName());
        // The system is loaded by the stored system id, where install looks it up by UUID.
        ru.alrevia.esb.system.jpa.entity.System system = systemService.get(connector.getSystemId());
        Template template = getTemplate(connector.getTemplateName());
        // Unlike installConnector, this only installs; the stored parameters are converted back to
        // a map and merged with the template's defaults, so defaults missing from the stored set
        // are filled in.
        BundleDto bundle = bundleManager.installBundle(system.getName(), template.getTemplateName() + "-" + connector.getName(),
                template.getTemplateFileName(), CONNECTOR, String.valueOf(connector.getVersion()),
                templateUrl, mergeParams(connector.getTemplateName(), connectorMapper.toConnectorParams(connector.getConnectorParams())));
        // The returned bundle takes the status stored in the database, so the record keeps the
        // state it had before the rebuild; the rebuilt bundle (its location may differ from the
        // recorded one) is brought to that state.
        bundle.setStatus(connectorMapper.toBundleDto(connector.getBundleEntity()).getStatus());
        bundleManager.checkCurrentBundleStatus(bundle);
        // The record now holds the rebuilt bundle's name, URL and version together with the status
        // it had before.
        connectorService.setBundleEntity(connector, connectorMapper.toBundleEntity(bundle));
    }

    public void setBundleManager(BundleManager bundleManager) {
        this.bundleManager = bundleManager;
    }

    public void setTemplateCollector(TemplateCollector templateCollector) {
        this.templateCollector = templateCollector;
    }

    public void setTemplateList(List<Template> templateList) {
        this.templateList = templateList;
    }

    public void setSystemService(SystemService systemService) {
        this.systemService = systemService;
    }

    public void setConnectorService(ConnectorService connectorService) {
        this.connectorService = connectorService;
    }

    public void setConnectorMapper(ConnectorMapper connectorMapper) {
        this.connectorMapper = connectorMapper;
    }

    public void setIsRestoreFromDB(String isRestoreFromDB) {
        // Boolean.parseBoolean gives true only for "true" in any letter case; null or any other
        // text leaves restore disabled.
        this.isRestoreFromDB = Boolean.parseBoolean(isRestoreFromDB);
    }

}
