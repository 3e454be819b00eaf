/*
 * Checks that the helper reads the capability strings of a Karaf feature and treats the namespace
 * at the start of each comma-separated clause as provided. Attributes and directives after the
 * semicolons do not count as namespaces.
 */
package ru.alrevia.platform.base.support.osgi.feature;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.List;

import org.apache.karaf.features.Capability;
import org.apache.karaf.features.Feature;
import org.junit.jupiter.api.Test;

class FeatureCapabilityHelperTest {

    @Test
    void everyNamespaceOfTheFeatureCapabilitiesIsProvided() {
        Capability capability = mock(Capability.class);
        // Two clauses: the first carries attributes, one of them typed as Long, and the second
        // carries an attribute and a := directive.
        when(capability.getValue()).thenReturn("alrevia.object;id=\"a\";count:Long=3,osgi.service;objectClass=X;effective:=active");
        Feature feature = mock(Feature.class);
        doReturn(List.of(capability)).when(feature).getCapabilities();

        FeatureCapabilityHelper helper = new FeatureCapabilityHelper(feature);

        assertTrue(helper.isCapabilityProvided("alrevia.object"));
        assertTrue(helper.isCapabilityProvided("osgi.service"));
        // osgi.extender does not appear as the namespace of either clause.
        assertFalse(helper.isCapabilityProvided("osgi.extender"));
    }
}
