/*
 * Supplies routing data for each object under the provider id routing. For a given object it reads
 * the current model, collects the links leaving and entering the object, and, when its node is a
 * profile, also the links leaving the profile. It turns these links into maps annotated with the
 * source's profile and overlays runtime state on each list. The JMX bean also uses toMaps, so both
 * show links in the same shape. Any failure becomes a one-key result instead of an exception.
 */
package ru.alrevia.platform.profiles.routing.runtime;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObject;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObjectExtendedDataProvider;
import ru.alrevia.platform.profiles.routing.ObjectRuntimeInfo;
import ru.alrevia.platform.profiles.routing.RoutingAnalysisService;
import ru.alrevia.platform.profiles.routing.RoutingLink;
import ru.alrevia.platform.profiles.routing.RoutingModel;
import ru.alrevia.platform.profiles.routing.RoutingNode;
import ru.alrevia.platform.profiles.routing.RuntimeOverlay;

/**
 * Публикует исходящие и входящие связи объекта (а для профиля — и исходящие
 * связи профиля) как расширенные данные объекта.
 */
@Component(service = AlreviaRuntimeObjectExtendedDataProvider.class, immediate = true)
public class RoutingExtendedDataProvider implements AlreviaRuntimeObjectExtendedDataProvider {
    private static final Logger LOG = LoggerFactory.getLogger(RoutingExtendedDataProvider.class);
    public static final String PROVIDER_ID = "routing";

    @Reference
    RoutingAnalysisService analysisService;

    @Override
    public String getProviderId() {
        return PROVIDER_ID;
    }

    @Override
    public Map<String, Object> getExtendedData(AlreviaRuntimeObject runtimeObject) {
        try {
            // getModel may trigger a rebuild here if the model is stale.
            RoutingModel model = analysisService.getModel();
            String id = runtimeObject.getId();
            List<RoutingLink> outgoing = model.outgoing(id);
            List<RoutingLink> incoming = model.incoming(id);
            RoutingNode node = model.getNode(id);
            // An object with no node in the model, or whose node kind is not PROFILE, gets no
            // profileOutgoing key at all.
            boolean profile = node != null && node.getKind() == RoutingNode.Kind.PROFILE;
            List<RoutingLink> profileOutgoing = profile ? model.outgoingFromProfile(id) : null;
            // When every list is empty the method returns null rather than an empty map, and the
            // runtime info is not read.
            if (outgoing.isEmpty() && incoming.isEmpty() && (profileOutgoing == null || profileOutgoing.isEmpty())) {
                return null;
            }
            // A single read is shared by all three lists, so they all use the same runtime state.
            Map<String, ObjectRuntimeInfo> runtimeInfo = analysisService.getRuntimeInfo();
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("outgoing", RuntimeOverlay.apply(toMaps(model, outgoing), runtimeInfo));
            result.put("incoming", RuntimeOverlay.apply(toMaps(model, incoming), runtimeInfo));
            if (profile) {
                result.put("profileOutgoing", RuntimeOverlay.apply(toMaps(model, profileOutgoing), runtimeInfo));
            }
            return result;
        } catch (Exception e) {
            LOG.warn("Cannot get routing data for [" + runtimeObject.getId() + "]", e);
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("error", String.format("[%s:%s]", e.getClass().getName(), e.getMessage()));
            return result;
        }
    }

    /**
     * Аннотирует каждую связь профилем, в который входит её источник.
     * Ключ {@code sourceProfile} отсутствует, когда источник не относится
     * к какому-либо профилю.
     */
    static List<Map<String, Object>> toMaps(RoutingModel model, List<RoutingLink> links) {
        // The map returned by each link's toMap is modified by adding sourceProfile, so toMap has
        // to return a modifiable map.
        return links.stream().map(l -> {
            Map<String, Object> map = l.toMap();
            String sourceProfile = model.profileOf(l.getSourceId());
            if (sourceProfile != null) {
                map.put("sourceProfile", sourceProfile);
            }
            return map;
        }).collect(Collectors.toList());
    }
}
