/*
 * Checks how GenerationProcessorService picks generation processors for a factory, from each
 * service reference's processor id and factory-type mask and from the "generation.plugins" list in
 * the factory's typeInfo. plugin builds a mocked reference carrying only those two properties, and
 * factory builds a JsonManagedFactory with a given type and plugin list. ids sorts the chosen ids,
 * so the order of selection plays no part. A second test checks that DefaultFactoryWrapper adds an
 * extra field to every output type.
 */
package ru.alrevia.platform.core.producer.wrapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.osgi.framework.ServiceReference;

import ru.alrevia.platform.base.objects.factory.AlreviaFactory;
import ru.alrevia.platform.base.objects.factory.tracker.JsonManagedFactory;
import ru.alrevia.platform.base.support.JSONUtils;

class GenerationProcessorServiceTest {

    @SuppressWarnings("unchecked")
    static ServiceReference<AbstractFactoryWrapper.GenerationProcessor> plugin(String id, Object types) {
        ServiceReference<AbstractFactoryWrapper.GenerationProcessor> ref = mock(ServiceReference.class);
        when(ref.getProperty(AbstractFactoryWrapper.GenerationProcessor.PROP_PROCESSOR_ID)).thenReturn(id);
        when(ref.getProperty(AbstractFactoryWrapper.GenerationProcessor.PROP_FACTORY_TYPE)).thenReturn(types);
        return ref;
    }

    static AlreviaFactory factory(String type, String plugins) {
        return new JsonManagedFactory(JSONUtils.getJsonRootObject(
                "{\"factory\":{\"id\":\"f\",\"type\":\"" + type + "\",\"typeInfo\":{\"generation.plugins\":" + plugins + "}}}"));
    }

    @Test
    void pluginsAreChosenByFactoryTypeMaskAndFactoryList() {
        GenerationProcessorService service = new GenerationProcessorService();
        service.addProcessor(plugin("all", new String[] {"*", "!route.internal"}));
        service.addProcessor(plugin("routes", "route*"));
        service.addProcessor(plugin("listed", null));
        // Four processors: "all" matches any type but route.internal, "routes" matches route*,
        // "listed" has no types, and the last has no id.
        service.addProcessor(plugin(null, "*"));

        // For route.file with an empty list, "all" matches by * and "routes" by route*; "listed"
        // is not named and the reference without an id does not appear.
        assertEquals(Arrays.asList("all", "routes"), ids(service, factory("route.file", "[]")));
        // the type mask denies, and the factory's own list allows or denies by id
        assertEquals(Arrays.asList("listed", "routes"), ids(service, factory("route.internal", "[\"listed\"]")));
        // For queue, "all" matches * but the factory's "!all" removes it, "routes" does not match
        // and "listed" comes from the list.
        assertEquals(Collections.singletonList("listed"), ids(service, factory("queue", "[\"listed\",\"!all\"]")));

        // Removal goes by processor id; the types given on this new reference play no part.
        service.removeProcessor(plugin("routes", null));
        assertEquals(Collections.singletonList("all"), ids(service, factory("route.file", "[]")));
    }

    static List<String> ids(GenerationProcessorService service, AlreviaFactory factory) {
        return service.getProcessorsRefs(factory).stream().map(GenerationProcessorService.GenerationProcessorHelper::getId).sorted().collect(Collectors.toList());
    }

    @Test
    void wrapperAddsExtraFieldsPerOutputType() {
        // Output a has one field x and output b has none.
        DefaultFactoryWrapper wrapper = new DefaultFactoryWrapper(new JsonManagedFactory(JSONUtils.getJsonRootObject(
                "{\"factory\":{\"id\":\"f\"},\"outputs\":{\"a\":{\"fields\":{\"x\":{}}},\"b\":{}}}")));
        AlreviaFactory.FieldInfo extra = new JsonManagedFactory(JSONUtils.getJsonRootObject(
                "{\"factory\":{\"id\":\"g\"},\"outputs\":{\"a\":{\"fields\":{\"y\":{\"defaultValue\":5}}}}}")).getFields("a").get(0);
        assertEquals(Collections.singletonList("x"), names(wrapper.getFields("a")));
        wrapper.addField(extra);
        // The added field is placed before the output's own fields: a becomes y then x.
        assertEquals(Arrays.asList("y", "x"), names(wrapper.getFields("a")));
        assertEquals(Collections.singletonList("y"), names(wrapper.getFields("b")));
        // An output type the factory does not declare yields an empty list, not an exception.
        assertEquals(Collections.emptyList(), names(wrapper.getFields("none")));
        // The JSON number 5 comes back as a Long, so the expected value is 5L.
        assertEquals(5L, wrapper.getFields("b").get(0).getDefaultValue());
    }

    static List<String> names(List<AlreviaFactory.FieldInfo> fields) {
        return fields.stream().map(AlreviaFactory.FieldInfo::getName).collect(Collectors.toList());
    }
}
