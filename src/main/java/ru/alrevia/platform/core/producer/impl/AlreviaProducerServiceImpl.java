/*
 * Keeps the producer services bound by Declarative Services in binding order and answers lookups
 * by walking that list. A lookup can go by supported type, by factory id, or by an OSGi filter
 * applied to each factory's attribute map. The same lookup by id also serves the
 * AlreviaFactoryRegistry interface.
 */
package ru.alrevia.platform.core.producer.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.osgi.framework.Filter;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.osgi.service.component.annotations.ReferencePolicyOption;

import ru.alrevia.platform.base.objects.factory.AlreviaFactory;
import ru.alrevia.platform.base.objects.factory.AlreviaFactoryRegistry;
import ru.alrevia.platform.core.producer.api.AlreviaProducer;
import ru.alrevia.platform.core.producer.api.AlreviaProducerService;
import ru.alrevia.platform.core.producer.api.AlreviaProducerUtils;

/**
 * Collects the {@link AlreviaProducer} services; the first producer that knows a factory id or a
 * type answers for it.
 */
@Component(service = {AlreviaProducerService.class, AlreviaFactoryRegistry.class}, immediate = true)
public class AlreviaProducerServiceImpl implements AlreviaProducerService, AlreviaFactoryRegistry {

    // Copy-on-write lets binds and unbinds happen while a lookup iterates; each loop works on the
    // list as it was when the loop began.
    protected final List<AlreviaProducer> producers = new CopyOnWriteArrayList<>();

    // Dynamic and greedy: producers registered later are bound while the component runs, with no
    // restart.
    @Reference(cardinality = ReferenceCardinality.MULTIPLE, policy = ReferencePolicy.DYNAMIC,
            policyOption = ReferencePolicyOption.GREEDY, unbind = "removeProducer")
    public void addProducer(AlreviaProducer producer) {
        producers.add(producer);
    }

    public void removeProducer(AlreviaProducer producer) {
        producers.remove(producer);
    }

    @Override
    public Collection<AlreviaProducer> getAllProducers() {
        // Returns a copy, so callers cannot change the bound list.
        return new ArrayList<>(producers);
    }

    @Override
    public AlreviaProducer getProducerForType(String type) {
        for (AlreviaProducer p : producers) {
            if (p.getSupportedTypes().contains(type)) {
                return p;
            }
        }
        // Reached when no producer lists the type.
        return null;
    }

    @Override
    public Collection<AlreviaFactory> findFactories(Filter filter) {
        List<AlreviaFactory> result = new ArrayList<>();
        for (AlreviaProducer p : producers) {
            for (AlreviaFactory f : p.getAllFactories()) {
                // The empty prefix gives bare keys, so a filter such as
                // (&(type=route)(deprecated=false)) tests the factory's attributes directly.
                if (filter.matches(AlreviaProducerUtils.getFactoryEssence(f, ""))) {
                    result.add(f);
                }
            }
        }
        return result;
    }

    @Override
    public AlreviaFactory findFactoryById(String factoryId) {
        for (AlreviaProducer p : producers) {
            // The first producer that returns a non-null factory wins; producers after it are
            // never asked.
            AlreviaFactory f = p.getFactoryById(factoryId);
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    @Override
    public AlreviaFactory getFactory(String factoryId) {
        return findFactoryById(factoryId);
    }
}
