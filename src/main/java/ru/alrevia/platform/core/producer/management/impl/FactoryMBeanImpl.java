/*
 * Creates and deploys objects of a single factory. createObjectByInstructions runs one factory
 * generation per lifecycle step and records each outcome as a row. install wraps the generated
 * output into a blueprint that carries the object's manifest headers, then deploys and starts it
 * through the ArtifactService. merge finds the MergeProcessor service that joins the two. Each
 * instance is bound to one factory and holds no other state.
 */
package ru.alrevia.platform.core.producer.management.impl;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularDataSupport;
import javax.management.openmbean.TabularType;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

import ru.alrevia.esb.platform.runtime.base.connecting.generator.Generated;
import ru.alrevia.platform.base.objects.AlreviaObject;
import ru.alrevia.platform.base.objects.factory.AlreviaFactory;
import ru.alrevia.platform.base.objects.factory.AlreviaFactoryException;
import ru.alrevia.platform.base.support.JSONUtils;
import ru.alrevia.platform.base.support.osgi.OSGIUtils;
import ru.alrevia.platform.core.artifact.Artifact;
import ru.alrevia.platform.core.artifact.ArtifactCoordinates;
import ru.alrevia.platform.core.artifact.Artifacts;
import ru.alrevia.platform.core.artifact.installer.builder.InstallationResult;
import ru.alrevia.platform.core.artifact.installer.builder.typed.BlueprintInstaller;
import ru.alrevia.platform.core.artifact.service.ArtifactService;
import ru.alrevia.platform.core.producer.executor.generationmodel.merge.MergeProcessor;
import ru.alrevia.platform.core.producer.executor.generationmodel.merge.MergingMap;

/**
 * Creates objects of one factory. Each step of the requested lifecycle runs the factory's
 * generation with the object's properties; a registered {@link MergeProcessor} merges the
 * generated fragment into a blueprint whose Karaf deployer manifest declares the object
 * (Alrevia-Generated-Object id:type:scope, its configuration, its capability), and the blueprint
 * is deployed to the local repository and installed (or updated) and started by the blueprint
 * installer. The answer has one row per step.
 */
public class FactoryMBeanImpl {

    /**
     * These names serve both as item names and as item descriptions of the row type, and Step name
     * is its index.
     */
    private static final String[] STEP_COLUMNS = {"Step name", "Step result", "Error details"};

    private static final String BLUEPRINT = "blueprint";

    /**
     * The %s slot receives the manifest text built in install.
     */
    private static final String OBJECT_BLUEPRINT = "<blueprint xmlns=\"http://www.osgi.org/xmlns/blueprint/v1.0.0\">"
            + "<manifest xmlns=\"http://karaf.apache.org/xmlns/deployer/blueprint/v1.0.0\">%s</manifest></blueprint>";

    private final AlreviaFactory factory;

    public FactoryMBeanImpl(AlreviaFactory factory) {
        this.factory = factory;
    }

    public TabularData createObjectByInstructions(String objectId, String scope, Map<String, Object> instructions, Map<String, Object> properties) throws OpenDataException {
        OpenType<?>[] types = {SimpleType.STRING, SimpleType.STRING, SimpleType.STRING};
        CompositeType rowType = new CompositeType("ProduceStep", "Produce step", STEP_COLUMNS, STEP_COLUMNS, types);
        TabularDataSupport result = new TabularDataSupport(new TabularType("ProduceSteps", "Produce steps", rowType, new String[] {"Step name"}));
        // Without instructions, or when @LIFECYCLE is not a Collection, one step named general
        // runs; a list ["install", "start"] gives two rows.
        Object lifecycle = instructions == null ? null : instructions.get("@LIFECYCLE");
        Collection<?> steps = lifecycle instanceof Collection ? (Collection<?>) lifecycle : Collections.singletonList("general");
        // objectId is written after the properties, so a property called objectId is replaced by
        // the argument.
        Map<String, Object> parameters = new HashMap<>();
        if (properties != null) {
            parameters.putAll(properties);
        }
        parameters.put("objectId", objectId);
        // Every step calls generate with the same parameters; the step value only labels its row.
        for (Object step : steps) {
            String stepResult = "OK";
            String details = "";
            try {
                install(objectId, scope, properties, factory.generate(null, scope, parameters));
            } catch (Exception e) {
                stepResult = "FAILED";
                details = String.valueOf(e.getMessage());
            }
            // Rows are keyed by step name, so two steps with one name make TabularDataSupport.put
            // throw KeyAlreadyExistsException, which is not caught here.
            result.put(new CompositeDataSupport(rowType, STEP_COLUMNS, new Object[] {String.valueOf(step), stepResult, details}));
        }
        return result;
    }

    /**
     * The object's type is the factory's type under the runtime prefix ("route" gives
     * "alrevia.runtime.route"); its bundle is named type.objectId, and each install deploys a new
     * version of the blueprint (mvn:type/objectId/1.0.0.&lt;time&gt;/xml), which updates that bundle.
     */
    protected void install(String objectId, String scope, Map<String, Object> properties, Generated generated) throws Exception {
        String type = AlreviaObject.OBJECT_TYPES.isRuntimeType(factory.getType()) ? factory.getType()
                : AlreviaObject.OBJECT_TYPES.ALREVIA_RUNTIME_TYPE_PREFIX + factory.getType();
        // LinkedHashMap keeps the JSON fields in insertion order, and null properties are written
        // as an empty object.
        Map<String, Object> configuration = new LinkedHashMap<>();
        configuration.put(AlreviaObject.FIELDS.OBJECT_ID, objectId);
        configuration.put(AlreviaObject.FIELDS.FACTORY_ID, factory.getId());
        configuration.put(AlreviaObject.FIELDS.SCOPE, scope);
        configuration.put(AlreviaObject.FIELDS.PROPERTIES, properties == null ? Collections.emptyMap() : properties);
        // With type alrevia.runtime.route and objectId orders, this is
        // alrevia.runtime.route.orders, and the capability line reads
        // alrevia.runtime.route;objectId=orders;displayName="orders";scope=<scope>.
        String symbolicName = type + "." + objectId;
        // The configuration is sent as Base64 of its UTF-8 JSON, whose alphabet holds no quotes,
        // semicolons or line breaks that could split the header.
        String manifest = "\nBundle-SymbolicName: " + symbolicName
                + "\n" + AlreviaObject.HEADERS.GENERATED_OBJECTS + ": " + objectId + ":" + type + ":" + scope
                + "\n" + AlreviaObject.HEADERS.GENERATED_OBJECTS_CONFIG + ": " + Base64.getEncoder().encodeToString(JSONUtils.GSON.toJson(configuration).getBytes(StandardCharsets.UTF_8))
                + "\nProvide-Capability: " + type + ";objectId=" + objectId + ";displayName=\"" + objectId + "\";scope=" + scope + "\n";
        // The generated fragment is the source of the merge and this skeleton blueprint is its
        // target.
        Generated blueprint = merge(generated, Generated.create(BLUEPRINT, String.format(OBJECT_BLUEPRINT, manifest)));

        ArtifactService artifactService = OSGIUtils.getService(ArtifactService.class);
        if (artifactService == null) {
            throw new AlreviaFactoryException("ArtifactService not available");
        }
        Artifact artifact = Artifacts.create(Artifacts.UNTYPED_BINARY);
        // The current time in ms as qualifier gives each install distinct coordinates and later
        // installs a higher version, e.g. mvn:alrevia.runtime.route/orders/1.0.0.<ms>/xml.
        artifact.getCoordinates().set(ArtifactCoordinates.fromUrl("mvn:" + type + "/" + objectId + "/1.0.0." + System.currentTimeMillis() + "/xml"));
        artifact.setContent(new ByteArrayInputStream(blueprint.getObject().toString().getBytes(StandardCharsets.UTF_8)));
        // The installer chain is configured before install() runs it; a failed result is turned
        // into an exception so that the calling step records FAILED.
        InstallationResult installed = artifactService.installers().local().artifact(artifactService.deployLocal(artifact))
                .typed(BlueprintInstaller.class).update(symbolicName).start().install();
        if (!installed.isSuccessful()) {
            throw new AlreviaFactoryException(installed.getMessage());
        }
    }

    /**
     * Merges through the first registered merge processor whose {@link MergingMap} takes the
     * generated type into a blueprint.
     */
    protected Generated merge(Generated source, Generated target) throws Exception {
        // Service references are read afresh on each merge, so processors registered later are
        // found.
        BundleContext context = FrameworkUtil.getBundle(FactoryMBeanImpl.class).getBundleContext();
        for (ServiceReference<MergeProcessor> reference : context.getServiceReferences(MergeProcessor.class, null)) {
            MergeProcessor processor = context.getService(reference);
            // getAnnotation reads the concrete class, and MergingMap is not @Inherited, so a
            // subclass without its own annotation is skipped.
            MergingMap map = processor == null ? null : processor.getClass().getAnnotation(MergingMap.class);
            for (MergingMap.Mapping mapping : map == null ? new MergingMap.Mapping[0] : map.mappings()) {
                // The source type must equal mapping.source exactly, and the targets must include
                // blueprint.
                if (mapping.source().equals(source.getType()) && Arrays.asList(mapping.targets()).contains(BLUEPRINT)) {
                    // No merge configuration is passed.
                    Generated merged = processor.merge(source, target, null);
                    if (merged == null) {
                        throw new AlreviaFactoryException("Output [" + source.getType() + "] of factory [" + factory.getId() + "] was not merged");
                    }
                    return merged;
                }
            }
        }
        // Reached when no processor declares this source and blueprint pair.
        throw new AlreviaFactoryException("No merge processor takes output [" + source.getType() + "] of factory [" + factory.getId() + "] into a blueprint");
    }
}
