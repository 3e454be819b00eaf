/*
 * Tests a tracked factory manager that takes JSON factory definitions grouped by bundle id, links
 * each definition to its parent and its requirements, and activates it only once all of those are
 * present. Definitions enter through add(bundleId, list) and leave through remove(bundleId). Their
 * state is read back through getManagedFactories and getFactoryById, which returns null for a
 * factory that is not active. The first test also registers the manager with the producer service,
 * to cover filter lookup and template generation. The other tests read the waiting, active and
 * consistent flags directly.
 */
package ru.alrevia.platform.base.objects.factory.tracker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.osgi.framework.FrameworkUtil;

import com.google.gson.JsonObject;

import ru.alrevia.esb.platform.runtime.base.connecting.generator.Generated;
import ru.alrevia.platform.base.objects.factory.AlreviaFactory;
import ru.alrevia.platform.base.objects.factory.AlreviaFactoryException;
import ru.alrevia.platform.base.support.JSONUtils;
import ru.alrevia.platform.core.producer.api.AlreviaWrappedFactory;
import ru.alrevia.platform.core.producer.impl.AlreviaProducerServiceImpl;

class TrackedFactoryManagerTest {

    /**
     * BASE is abstract and carries typeInfo.type=file. Its blueprint output is marked default,
     * offers only the public scope and declares one required field, from.
     */
    static final String BASE = "{'factory':{'id':'base','type':'route','abstract':true,'typeInfo':{'type':'file'}},"
            + "'outputs':{'blueprint':{'default':true,'scopes':['public'],'fields':{'from':{'required':true}}}}}";
    /**
     * COPY has BASE as parent and needs LOG. The field to defaults to log:x, so a caller must
     * supply only from. In the Java literal, \\\" reaches the parser as \", so the template keeps
     * its double quotes after json() has swapped the single quotes.
     */
    static final String COPY = "{'factory':{'id':'copy','type':'route','parent':'base','requirements':['log']},"
            + "'outputs':{'blueprint':{'template':'<from uri=\\\"${from}\\\"/><to uri=\\\"${to}\\\"/>',"
            + "'fields':{'to':{'defaultValue':'log:x'}}}}}";
    /**
     * LOG has no parent and no requirements, so it can become active alone, as the later tests
     * show.
     */
    static final String LOG = "{'factory':{'id':'log','type':'endpoint'},'outputs':{'uri':{'template':'log:${name}'}}}";

    /**
     * Definitions are written with single quotes to keep them readable. Every single quote becomes
     * a double quote before parsing, so a definition cannot contain a literal apostrophe.
     */
    static JsonObject json(String s) {
        return JSONUtils.getJsonRootObject(s.replace('\'', '"'));
    }

    /**
     * Collectors.toMap throws IllegalStateException when two entries share a key, so this helper
     * only fits managers in which each factory id is tracked once.
     */
    static Map<String, TrackedFactoryManager.TrackedManagedFactory> byId(TrackedFactoryManager m) {
        return m.getManagedFactories().stream().collect(Collectors.toMap(t -> t.factoryId, t -> t));
    }

    @Test
    void factoriesOfBundlesAreProducedFoundAndGenerated() throws Exception {
        TrackedFactoryManager manager = new TrackedFactoryManager();
        // All three definitions arrive in one bundle, so copy finds both its parent and its
        // requirement within the same add call.
        manager.add(1, Arrays.asList(json(BASE), json(COPY), json(LOG)));
        AlreviaProducerServiceImpl service = new AlreviaProducerServiceImpl();
        service.addProducer(manager);

        // The producer reports two types, endpoint from LOG and route from the route definitions,
        // in exactly this list order.
        assertEquals(Arrays.asList("endpoint", "route"), service.getProducerForType("route").getSupportedTypes().stream().collect(Collectors.toList()));
        // The filter needs typeInfo.type=file, which copy inherits from base, together with
        // abstract=false. That rules out base itself, and log has no typeInfo at all, so one
        // factory is left.
        List<AlreviaFactory> found = (List<AlreviaFactory>) service.findFactories(FrameworkUtil.createFilter("(&(typeInfo.type=file)(abstract=false))"));
        assertEquals(1, found.size());
        AlreviaFactory copy = found.get(0);
        assertEquals("copy", copy.getId());
        // inherited field first declared by the parent, own field added
        assertEquals(Arrays.asList("from", "to"), copy.getFields().stream().map(AlreviaFactory.FieldInfo::getName).sorted().collect(Collectors.toList()));

        // The service hands out wrapped factories, so generation is called on the unwrapped
        // origin.
        AlreviaFactory origin = ((AlreviaWrappedFactory) copy).getOrigin();
        // Worked case: from=file:in, and to falls back to log:x. The template then becomes the
        // string asserted two lines below, and the type is blueprint because that output is the
        // default one.
        Generated g = origin.generate(Collections.singletonMap("from", "file:in"));
        assertEquals("blueprint", g.getType());
        assertEquals("<from uri=\"file:in\"/><to uri=\"log:x\"/>", g.getObject());
        // An empty map leaves the required field from without a value.
        assertThrows(AlreviaFactoryException.class, () -> origin.generate(Collections.emptyMap()), "required field without value");
        // The blueprint output lists only public among its scopes, so asking for private is
        // refused.
        assertThrows(AlreviaFactoryException.class, () -> origin.generate("blueprint", "private", Collections.singletonMap("from", "a")), "scope not offered");
        // base can be found by id, but generating from it still fails because it is abstract.
        assertThrows(AlreviaFactoryException.class, () -> ((AlreviaWrappedFactory) service.findFactoryById("base")).getOrigin().generate(Collections.emptyMap()), "abstract");
    }

    @Test
    void factoriesWaitForParentAndRequirementsAndStayConsistent() {
        TrackedFactoryManager manager = new TrackedFactoryManager();
        // Without LOG, copy has its parent but not its requirement. It stays inactive, names log
        // in waitingFor, and getFactoryById hides it.
        manager.add(1, Arrays.asList(json(BASE), json(COPY)));
        TrackedFactoryManager.TrackedManagedFactory copy = byId(manager).get("copy");
        assertFalse(copy.isActive);
        assertEquals(Collections.singletonList("log"), copy.waitingFor);
        assertNull(manager.getFactoryById("copy"));

        // LOG comes from a different bundle id, yet copy is re-evaluated and activated without
        // being added again.
        manager.add(2, Collections.singletonList(json(LOG)));
        copy = byId(manager).get("copy");
        assertTrue(copy.isActive && copy.isUpToDate && copy.waitingFor.isEmpty());
        // the parent's abstract flag is not inherited
        assertFalse(manager.getFactoryById("copy").isAbstract());

        // removing the parent's bundle sends the child back to waiting
        manager.remove(1);
        // Once bundle 1 is removed, only log, which came from bundle 2, is still active.
        assertEquals(Arrays.asList("log"), manager.getManagedFactories().stream().filter(t -> t.isActive).map(t -> t.factoryId).collect(Collectors.toList()));

        // a parent cycle never activates, and each member says what it waits for
        manager.add(3, Arrays.asList(json("{'factory':{'id':'a','parent':'b'}}"), json("{'factory':{'id':'b','parent':'a'}}")));
        Map<String, TrackedFactoryManager.TrackedManagedFactory> all = byId(manager);
        assertEquals(Collections.singletonList("b"), all.get("a").waitingFor);
        // isConsistent holds for every managed entry at this point, active or waiting.
        assertTrue(all.values().stream().allMatch(TrackedFactoryManager.TrackedManagedFactory::isConsistent));

        // a definition that waits for nothing but cannot be built is inconsistent
        manager.add(4, Collections.singletonList(json("{'factory':{'id':'broken'},'outputs':{'x':1}}")));
        TrackedFactoryManager.TrackedManagedFactory broken = byId(manager).get("broken");
        assertFalse(broken.isActive);
        // broken waits for nothing and is still not active; that combination is what isConsistent
        // reports as false.
        assertFalse(broken.isConsistent());
    }

    @Test
    void removingTheLaterBundleRestoresTheEarlierDefinition() {
        TrackedFactoryManager manager = new TrackedFactoryManager();
        manager.add(1, Collections.singletonList(json(LOG)));
        // Bundle 2 supplies the same log definition a second time; removing it must fall back to
        // bundle 1's definition rather than leave log undefined.
        manager.add(2, Collections.singletonList(json(LOG)));
        manager.remove(2);
        assertNotNull(manager.getFactoryById("log"));
    }

    @Test
    void anUnreadableDefinitionIsSkippedAndTheOthersStay() {
        TrackedFactoryManager manager = new TrackedFactoryManager();
        // The requirement is given as an object instead of an id string. x is dropped, while log
        // from the same list is still registered, so one bad entry does not fail the whole add.
        manager.add(1, Arrays.asList(json("{'factory':{'id':'x','requirements':[{'id':'log'}]}}"), json(LOG)));
        assertNull(manager.getFactoryById("x"));
        assertNotNull(manager.getFactoryById("log"));
    }
}
