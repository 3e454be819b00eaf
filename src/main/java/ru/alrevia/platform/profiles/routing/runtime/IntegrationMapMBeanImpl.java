/*
 * Exposes the routing model over JMX as a standard MBean that is registered as an OSGi component.
 * The read methods ask the analysis service for the model and the cached runtime info. They turn
 * links into maps with RoutingExtendedDataProvider.toMaps, overlay runtime state with
 * RuntimeOverlay, and serialise the nodes, links, problems and summary to JSON with Gson. The
 * error and warning counters count overlaid statuses, so a link raised to WARNING by a stopped
 * object is counted as a warning.
 */
package ru.alrevia.platform.profiles.routing.runtime;

import com.google.gson.Gson;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.management.DynamicMBean;
import javax.management.NotCompliantMBeanException;
import javax.management.StandardMBean;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ServiceScope;

import ru.alrevia.platform.profiles.routing.ObjectRuntimeInfo;
import ru.alrevia.platform.profiles.routing.RoutingAnalysisService;
import ru.alrevia.platform.profiles.routing.RoutingLink;
import ru.alrevia.platform.profiles.routing.RoutingModel;
import ru.alrevia.platform.profiles.routing.RoutingNode;
import ru.alrevia.platform.profiles.routing.RuntimeOverlay;

/**
 * JMX-мост поверх {@link RoutingAnalysisService}: отдаёт карту
 * маршрутизации в JSON и счётчики связей по статусам.
 */
@Component(property = "jmx.objectname=ru.alrevia.esb:localNode=0.0.0.0,group=platform,category=integration-map",
        service = {IntegrationMapMBean.class, DynamicMBean.class},
        scope = ServiceScope.SINGLETON,
        immediate = true)
public class IntegrationMapMBeanImpl extends StandardMBean implements IntegrationMapMBean {
    @Reference
    RoutingAnalysisService analysisService;

    // Passing the interface to StandardMBean makes its methods the exposed attributes and
    // operations. The constructor throws if the class does not comply with that interface.
    public IntegrationMapMBeanImpl() throws NotCompliantMBeanException {
        super(IntegrationMapMBean.class);
    }

    @Override
    public String readIntegrationMap() {
        // Returns the cached model, or rebuilds it first if it is stale and the rebuild interval
        // has passed.
        return toJson(analysisService.getModel(), analysisService.getRuntimeInfo());
    }

    @Override
    public String refreshIntegrationMap() {
        // Forces a rebuild regardless of the stale flag and the interval.
        return toJson(analysisService.refresh(), analysisService.getRuntimeInfo());
    }

    @Override
    public int getLinksCount() {
        // Counts links in the model directly; the overlay is not needed because this count does
        // not depend on status.
        return analysisService.getModel().getLinks().size();
    }

    @Override
    public int getErrorsCount() {
        return count(currentLinks(), RoutingLink.Status.ERROR);
    }

    @Override
    public int getWarningsCount() {
        return count(currentLinks(), RoutingLink.Status.WARNING);
    }

    // Every counter call builds and overlays the full link list again, using the same cached model
    // and runtime info as readIntegrationMap.
    private List<Map<String, Object>> currentLinks() {
        RoutingModel model = analysisService.getModel();
        return RuntimeOverlay.apply(RoutingExtendedDataProvider.toMaps(model, model.getLinks()), analysisService.getRuntimeInfo());
    }

    static String toJson(RoutingModel model, Map<String, ObjectRuntimeInfo> runtimeInfo) {
        return new Gson().toJson(toMap(model, runtimeInfo));
    }

    /**
     * Карта модели без сведений о рабочем состоянии объектов.
     */
    static Map<String, Object> toMap(RoutingModel model) {
        // An empty info map makes both overlay calls return their inputs unchanged, and
        // summary.notRunning becomes 0.
        return toMap(model, Collections.emptyMap());
    }

    static Map<String, Object> toMap(RoutingModel model, Map<String, ObjectRuntimeInfo> runtimeInfo) {
        Map<String, Object> result = new LinkedHashMap<>();
        List<Map<String, Object>> nodes = model.getNodes().stream().map(RoutingNode::toMap).collect(Collectors.toList());
        // Summary counts are taken from the overlaid links, so they match the statuses shown in
        // the links list.
        List<Map<String, Object>> links = RuntimeOverlay.apply(RoutingExtendedDataProvider.toMaps(model, model.getLinks()), runtimeInfo);
        result.put("nodes", RuntimeOverlay.nodesWithRuntime(nodes, runtimeInfo));
        result.put("links", links);
        result.put("problems", model.getProblems());
        Map<String, Object> summary = new LinkedHashMap<>();
        summary.put("links", links.size());
        for (RoutingLink.Status status : RoutingLink.Status.values()) {
            // Adds one key for every status value, named by its lowercased enum name, including
            // statuses that have zero links.
            summary.put(status.name().toLowerCase(), count(links, status));
        }
        // Counts every object whose runtime info says it is not running, not only objects that a
        // link refers to.
        summary.put("notRunning", runtimeInfo.values().stream().filter(i -> !i.isRunning()).count());
        result.put("summary", summary);
        return result;
    }

    private static int count(List<Map<String, Object>> links, RoutingLink.Status status) {
        // A link counts only if its status entry equals the enum name exactly.
        return (int) links.stream().filter(l -> status.name().equals(l.get("status"))).count();
    }
}
