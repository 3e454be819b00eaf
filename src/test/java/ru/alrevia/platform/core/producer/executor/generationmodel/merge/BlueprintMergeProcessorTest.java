/*
 * Exercises BlueprintMergeProcessor, which merges a blueprint fragment into a target blueprint XML
 * document by per-element rules written as JSON. Before each test, activate hands the processor a
 * mocked component context whose bundle serves the default merge configuration from the test
 * classpath. The merge helpers wrap fragment and target in Generated objects, pass an optional
 * "merge.config" JSON string, check that the result keeps the target's type and the source's
 * properties, and return the XML with whitespace between tags removed. The tests cover placement,
 * conflicts on unique keys, inline settings, an unknown position, a leading comment, child
 * ordering, and the order in which an extension service is released.
 */
package ru.alrevia.platform.core.producer.executor.generationmodel.merge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.mockito.InOrder;
import org.mockito.MockedStatic;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentContext;

import ru.alrevia.esb.platform.runtime.base.connecting.generator.Generated;
import ru.alrevia.esb.platform.runtime.base.extensions.api.AlreviaExtension;

class BlueprintMergeProcessorTest {

    /**
     * The target has a manifest followed by bean a holding property p=1; the tests look for these
     * after merging.
     */
    static final String BP = "<blueprint xmlns=\"http://www.osgi.org/xmlns/blueprint/v1.0.0\">"
            + "<manifest/><bean id=\"a\" class=\"A\"><property name=\"p\" value=\"1\"/></bean></blueprint>";

    BlueprintMergeProcessor processor;

    @BeforeEach
    void activate() {
        ComponentContext cc = mock(ComponentContext.class);
        BundleContext bc = mock(BundleContext.class);
        Bundle bundle = mock(Bundle.class);
        when(cc.getBundleContext()).thenReturn(bc);
        when(bc.getBundle()).thenReturn(bundle);
        // The processor reads its default configuration through bundle.getEntry at this path, here
        // answered from the test classpath.
        when(bundle.getEntry("/config/BlueprintMergeProcessor.json")).thenReturn(getClass().getResource("/config/BlueprintMergeProcessor.json"));
        processor = new BlueprintMergeProcessor();
        processor.activate(cc);
    }

    String merge(String fragment, String config) {
        return merge(BP, fragment, config);
    }

    String merge(String blueprint, String fragment, String config) {
        Generated source = Generated.create("blueprint.fragment", fragment);
        // The result must still carry this source property, as the helper checks below.
        source.getProperties().put("s", 1);
        Generated target = Generated.create("blueprint", blueprint);
        // A null config passes a null map, so only the default configuration applies.
        Map<String, Object> cfg = config == null ? null : Collections.singletonMap("merge.config", config);
        Generated result = processor.merge(source, target, cfg);
        assertEquals("blueprint", result.getType());
        assertEquals(1, result.getProperties().get("s"));
        // The regex drops whitespace between a closing and an opening bracket, so "<a>\n  <b>"
        // becomes "<a><b>" and the assertions can match exact sequences.
        return result.getObject().toString().replaceAll(">\\s+<", "><");
    }

    @Test
    void fragmentGoesAfterTheManifestInSourceOrder() {
        String out = merge("<bean id=\"b\"/><bean id=\"c\"/>", null);
        // The fragment's nodes go after the manifest and before the existing bean a, in fragment
        // order; the output writes bean a's class attribute before its id.
        assertTrue(out.contains("<manifest/><bean id=\"b\"/><bean id=\"c\"/><bean class=\"A\" id=\"a\">"), out);
    }

    @Test
    void uniqueConflictsAreIgnoredMergedOrReplaced() {
        // This bean shares id "a" with the target's bean but differs in class, scope and child
        // property.
        String fragment = "<bean id=\"a\" class=\"B\" scope=\"s\"><property name=\"q\" value=\"2\"/></bean>";
        // Unique on id with no conflict setting: the existing bean stays and the fragment bean is
        // dropped, so no scope appears.
        String ignore = merge(fragment, "{'bean':{'unique':['id']}}".replace('\'', '"'));
        assertTrue(ignore.contains("class=\"A\"") && !ignore.contains("scope"), ignore);

        String merged = merge(fragment, "{'bean':{'unique':['id'],'conflict':'merge'}}".replace('\'', '"'));
        // With merge, the target's attributes win (class A) and the fragment's missing ones are
        // added (scope).
        assertTrue(merged.contains("class=\"A\"") && merged.contains("scope=\"s\""), merged);

        // a replaced node merged recursively keeps its children
        String replaced = merge(fragment, "{'bean':{'unique':['id'],'conflict':'replace','recoursive':true},'*':{}}".replace('\'', '"'));
        // After the replace, the fragment's class B and child q stand in place of the target's
        // class A and child p.
        assertTrue(replaced.contains("class=\"B\"") && replaced.contains("name=\"q\"") && !replaced.contains("name=\"p\""), replaced);
    }

    @Test
    void inlineConfigTargetsAPathAndIsRemoved() {
        // The m-namespace attributes aim at nodes named bean with position inside_last, so
        // property z is appended as the last child of bean a.
        String out = merge("<property xmlns:m=\"http://www.alrevia.ru/schemas/merge/1.0\" m:targetNodeName=\"bean\" m:position=\"inside_last\" name=\"z\"/>", null);
        assertTrue(out.matches("(?s).*<property name=\"p\" value=\"1\"/><property name=\"z\"/></bean>.*"), out);
        // The merge namespace declaration and its attributes are stripped from the output.
        assertFalse(out.contains("merge/1.0"), out);
    }

    @Test
    void unknownPositionLeavesTheNodeOut() {
        // This upper-case value is treated as an unknown position, and the fragment bean is left
        // out of the result instead of raising an error.
        String out = merge("<bean id=\"b\"/>", "{'*':{'position':'INSIDE_LAST'}}".replace('\'', '"'));
        assertFalse(out.contains("id=\"b\""), out);
    }

    @Test
    void aTargetStartingWithACommentIsMergedInto() {
        // The target starts with a comment before its root element, and the fragment still lands
        // inside the root.
        String out = merge("<!-- c -->" + BP, "<bean id=\"b\"/>", null);
        assertTrue(out.contains("id=\"b\""), out);
    }

    @Test
    void reorderingKeepsTheChildrenOutsideTheOrder() {
        // childrenOrder lists only bean, yet the manifest, which it does not list, is still kept.
        String out = merge("<bean id=\"b\"/>", "{'blueprint':{'recoursive':true,'childrenOrder':['bean']},'*':{}}".replace('\'', '"'));
        assertTrue(out.contains("<manifest"), out);
    }

    @Test
    void anExtensionIsReleasedOnlyAfterItsResourcesAreRead() throws Exception {
        Bundle bundle = mock(Bundle.class);
        BundleContext context = mock(BundleContext.class);
        @SuppressWarnings("unchecked")
        ServiceReference<AlreviaExtension> reference = mock(ServiceReference.class);
        AlreviaExtension extension = mock(AlreviaExtension.class);
        when(bundle.getBundleContext()).thenReturn(context);
        when(context.getServiceReferences(AlreviaExtension.class, null)).thenReturn(List.of(reference));
        when(context.getService(reference)).thenReturn(extension);
        // The static mock lasts only for this try block, so FrameworkUtil is real again for other
        // tests; inside it, the processor finds the mocked bundle, whose context offers one
        // extension.
        try (MockedStatic<FrameworkUtil> framework = mockStatic(FrameworkUtil.class)) {
            framework.when(() -> FrameworkUtil.getBundle(BlueprintMergeProcessor.class)).thenReturn(bundle);
            merge("<bean id=\"b\"/>", null);
        }
        InOrder order = inOrder(extension, context);
        // InOrder requires the extension's resources to be read before the service reference is
        // released.
        order.verify(extension).getResources();
        order.verify(context).ungetService(reference);
    }
}
