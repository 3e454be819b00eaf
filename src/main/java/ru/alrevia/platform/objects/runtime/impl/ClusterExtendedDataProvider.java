/*
 * Supplies cluster details for a runtime object under the provider id "cluster", using an
 * optional, dynamically bound ClusterBundleDataProvider. It resolves the object's bundle id
 * through the bundle context captured at activation and asks the provider for that bundle's
 * cluster groups. It then stores the groups together with a cluster state derived from them.
 */
package ru.alrevia.platform.objects.runtime.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.osgi.service.component.annotations.ReferencePolicyOption;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.platform.base.objects.AlreviaObject;
import ru.alrevia.platform.core.support.runtime.cluster.ClusterBundleDataProvider;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObject;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObjectClusterInfo;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObjectExtendedDataProvider;

@Component(service = AlreviaRuntimeObjectExtendedDataProvider.class,immediate = true)
public class ClusterExtendedDataProvider implements AlreviaRuntimeObjectExtendedDataProvider {

    private static final Logger LOG = LoggerFactory.getLogger(ClusterExtendedDataProvider.class);

    public static final String CLUSTER_PROVIDER_ID = "cluster";

    /**
     * Optional, dynamic and greedy, so the provider may be bound, replaced or unbound while the
     * component runs. It is volatile so that getExtendedData sees the current value.
     */
    @Reference(cardinality = ReferenceCardinality.OPTIONAL, policy = ReferencePolicy.DYNAMIC, policyOption = ReferencePolicyOption.GREEDY)
    protected volatile ClusterBundleDataProvider clusterBundleDataProvider = null;

    protected BundleContext bundleContext;

    @Activate
    public void activate (ComponentContext componentContext){
        // Must run before getExtendedData, since getClusterGroups resolves bundles through this
        // context.
        bundleContext = componentContext.getBundleContext();
    }

    @Override
    public String getProviderId() {
        return CLUSTER_PROVIDER_ID;
    }

    @Override
    public Map<String, Object> getExtendedData(AlreviaRuntimeObject runtimeObject) {
        // With no provider bound, this returns null rather than an empty map.
        if(clusterBundleDataProvider == null){
            return null;
        }
        Map<String,Object> result = new HashMap<>();
        List<String> groups = getClusterGroups(runtimeObject);
        // When the groups could not be fetched, the returned map stays empty.
        if(groups != null){
            result.put("groups", groups);
            // An empty group list gives LOCAL, and all groups starting with "?" gives
            // NON_CLUSTERED; anything else is CLUSTERED. For example, ["?a", "b"] is CLUSTERED
            // because "b" lacks the prefix, while ["?a"] is NON_CLUSTERED.
            result.put("objectClusterState",
                !groups.isEmpty()
                    ?(groups.stream().allMatch(group -> group.startsWith("?"))
                    ? AlreviaRuntimeObjectClusterInfo.CLUSTER_STATE.NON_CLUSTERED.getValue()
                    : AlreviaRuntimeObjectClusterInfo.CLUSTER_STATE.CLUSTERED.getValue())
                    : AlreviaRuntimeObjectClusterInfo.CLUSTER_STATE.LOCAL.getValue());
        }
        return result;
    }

    protected List<String> getClusterGroups(AlreviaRuntimeObject runtimeObject) {
        try {
            AlreviaObject.BundleInfo bi = runtimeObject.getBundleInfo();
            Bundle bundle = bundleContext.getBundle(bi.getBundleId());

            return clusterBundleDataProvider.getGroups(bundle);
        } catch (Exception e) {
            // Any exception, such as a null bundle info, is logged with the object's full id and
            // results in null groups.
            LOG.error(String.format("Error getting cluster groups for [%s]", runtimeObject.getObjectFullId()), e);
        }
        return null;
    }
}
