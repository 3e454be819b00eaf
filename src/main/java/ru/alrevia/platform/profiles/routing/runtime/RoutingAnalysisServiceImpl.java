/*
 * Keeps one routing model built from the current runtime objects and rebuilds it lazily. Add,
 * modify and remove events from the object service only set the stale flag. getModel rebuilds when
 * there is no model yet, or when the model is stale and at least MIN_REBUILD_INTERVAL_MS has
 * passed since the last build; refresh always rebuilds. getRuntimeInfo reads runtime info
 * separately and caches it for RUNTIME_INFO_TTL_MS. The instance monitor guards both the model and
 * the runtime info, and both are built from a copied snapshot of the object list.
 */
package ru.alrevia.platform.profiles.routing.runtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Map;

import org.apache.karaf.bundle.core.BundleService;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.osgi.service.component.annotations.ReferencePolicyOption;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.platform.core.producer.api.AlreviaProducerService;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObject;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObjectService;
import ru.alrevia.platform.profiles.routing.ObjectRuntimeInfo;
import ru.alrevia.platform.profiles.routing.RoutingAnalysisService;
import ru.alrevia.platform.profiles.routing.RoutingModel;
import ru.alrevia.platform.profiles.routing.RoutingResolver;

/**
 * Владеет снимком модели маршрутизации. Пересборка ленивая: изменение
 * объектов лишь помечает модель устаревшей, реальный проход откладывается
 * до обращения к модели.
 */
@Component(service = RoutingAnalysisService.class, immediate = true)
public class RoutingAnalysisServiceImpl implements RoutingAnalysisService, AlreviaRuntimeObjectService.Listener {
    private static final Logger LOG = LoggerFactory.getLogger(RoutingAnalysisServiceImpl.class);

    /**
     * Минимальный интервал между пересборками устаревшей модели: всплеск
     * событий об изменении объектов объединяется в одну пересборку.
     */
    static final long MIN_REBUILD_INTERVAL_MS = 1000;

    @Reference
    AlreviaRuntimeObjectService objectService;

    /*
     * Опциональная зависимость: при её отсутствии модель строится без продюсера.
     */
    @Reference(cardinality = ReferenceCardinality.OPTIONAL, policy = ReferencePolicy.DYNAMIC, policyOption = ReferencePolicyOption.GREEDY)
    volatile AlreviaProducerService producerService;

    /*
     * Опционально: без Karaf RuntimeInfoReader выводит состояние бандла
     * из самого OSGi-бандла.
     */
    @Reference(cardinality = ReferenceCardinality.OPTIONAL, policy = ReferencePolicy.DYNAMIC, policyOption = ReferencePolicyOption.GREEDY)
    volatile BundleService bundleService;

    /**
     * Окно кэша {@link #getRuntimeInfo()}: повторные запросы в его пределах
     * не опрашивают OSGi/Karaf заново.
     */
    static final long RUNTIME_INFO_TTL_MS = 2000;

    private final RoutingResolver resolver = new RoutingResolver();

    private BundleContext bundleContext;

    private RoutingModel model;

    /**
     * Starts as true. Because model is also null at first, the first getModel rebuilds anyway.
     */
    private volatile boolean stale = true;

    /**
     * Time in ms at which the last rebuild finished, measured against MIN_REBUILD_INTERVAL_MS.
     */
    private long builtAt;

    /** Снимок {@link #getRuntimeInfo()} и момент его чтения, под тем же {@code synchronized}, что и {@link #model}. */
    private Map<String, ObjectRuntimeInfo> runtimeInfo = Collections.emptyMap();

    private long runtimeInfoReadAt;

    /**
     * Stores the bundle context that getRuntimeInfo needs. It then registers as a listener, which
     * is what feeds the stale flag until deactivate removes it.
     */
    @Activate
    public void activate(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
        this.objectService.addListener(this);
    }

    /**
     * Сведения о рабочем состоянии объектов, кэшируемые на
     * {@link #RUNTIME_INFO_TTL_MS}.
     */
    @Override
    public synchronized Map<String, ObjectRuntimeInfo> getRuntimeInfo() {
        // runtimeInfoReadAt starts at 0, so the first call always reads. Example: a read at
        // t=10000 is reused for calls up to t=11999, and a call at t=12000 reads again. Each read
        // takes a fresh snapshot, so objects added in the meantime appear only after the window
        // expires.
        long now = System.currentTimeMillis();
        if (now - runtimeInfoReadAt >= RUNTIME_INFO_TTL_MS) {
            runtimeInfo = new RuntimeInfoReader(bundleContext, bundleService).read(snapshot());
            runtimeInfoReadAt = now;
        }
        return runtimeInfo;
    }

    @Deactivate
    public void deactivate() {
        this.objectService.removeListener(this);
    }

    @Override
    public synchronized RoutingModel getModel() {
        // Example: a model built at t=0 and marked stale at t=300 is still returned at t=500, and
        // the first call at t=1000 or later rebuilds it. A model that is not stale is returned no
        // matter how old it is.
        if (model == null || (stale && System.currentTimeMillis() - builtAt >= MIN_REBUILD_INTERVAL_MS)) {
            return refresh();
        }
        return model;
    }

    @Override
    public synchronized RoutingModel refresh() {
        // The flag is cleared before the objects are read. An event that arrives during the
        // rebuild sets it again, so the next qualifying getModel rebuilds once more.
        stale = false;
        long start = System.currentTimeMillis();
        // The model is read and resolved in a local variable and published only after resolve
        // finishes, so callers never receive an unresolved model. If reading or resolving throws,
        // the previous model stays in place.
        RoutingModel fresh;
        try {
            fresh = new RuntimeModelReader(producerService).read(snapshot());
            resolver.resolve(fresh);
        } catch (RuntimeException | Error e) {
            stale = true;
            throw e;
        }
        model = fresh;
        builtAt = System.currentTimeMillis();
        LOG.debug("Routing model rebuilt in {} ms: {} objects, {} links", builtAt - start, fresh.getNodes().size(), fresh.getLinks().size());
        return model;
    }

    /**
     * Копирует список объектов. При {@link ConcurrentModificationException}
     * из-за параллельного изменения повторяет попытку до трёх раз, затем
     * делает последнюю попытку без перехвата.
     */
    private List<AlreviaRuntimeObject> snapshot() {
        // Copying the list iterates the live collection, and that is where a concurrent change
        // surfaces.
        for (int attempt = 0; attempt < 3; attempt++) {
            try {
                return new ArrayList<>(objectService.getObjects());
            } catch (ConcurrentModificationException e) {
                // retry
            }
        }
        return new ArrayList<>(objectService.getObjects());
    }

    @Override
    public void objectAdded(AlreviaRuntimeObject object) {
        // Listener callbacks only set the volatile flag and take no lock, so they never wait for a
        // rebuild in progress.
        stale = true;
    }

    @Override
    public void objectModified(AlreviaRuntimeObject object) {
        stale = true;
    }

    @Override
    public void objectRemoved(AlreviaRuntimeObject object) {
        stale = true;
    }
}
