/*
 * Runs the OpenAPI generator on a small YAML spec with one GET operation and one Pet schema and
 * checks that it both generates and compiles classes. karaf.home points at a temporary directory
 * that also holds the spec file. The GenerationResult carries an overall status, the exceptions
 * collected, properties with class name lists and the classes path, and a status for each phase.
 */
package ru.alrevia.platform.core.support.design.openapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.alrevia.platform.core.support.design.openapi.AlreviaOpenApiGenerator.GENERATION_PHASE;
import ru.alrevia.platform.core.support.design.openapi.AlreviaOpenApiGenerator.GENERATION_STATUS;
import ru.alrevia.platform.core.support.design.openapi.AlreviaOpenApiGenerator.GenerationResult;

class AlreviaOpenApiGeneratorTest {

    /**
     * One path with a required string path parameter id, whose 200 response refers to the Pet
     * schema; Pet has string properties id and name.
     */
    static final String SPEC = String.join("\n",
            "openapi: 3.0.1",
            "info: {title: Pets, version: 1.0.0}",
            "paths:",
            "  /pets/{id}:",
            "    get:",
            "      operationId: getPet",
            "      parameters: [{name: id, in: path, required: true, schema: {type: string}}]",
            "      responses:",
            "        '200': {description: ok, content: {application/json: {schema: {$ref: '#/components/schemas/Pet'}}}}",
            "components:",
            "  schemas:",
            "    Pet: {type: object, properties: {id: {type: string}, name: {type: string}}}",
            "");

    @Test
    void generatesAndCompilesClassesFromAnOpenApiFile(@TempDir Path home) throws Exception {
        System.setProperty("karaf.home", home.toString());
        Path spec = Files.writeString(home.resolve("pets.yaml"), SPEC);

        AlreviaOpenApiGenerator generator = new AlreviaOpenApiGenerator();
        // The spec is passed as a file URI string.
        generator.setUrl(spec.toUri().toString());
        GenerationResult result = generator.generate();

        // The message supplier renders the collected exceptions only when the assertion fails.
        assertEquals(GENERATION_STATUS.OK, result.status, () -> result.exceptions.toString());
        // The class lists hold class names: the api list must contain one ending in Api, and the
        // model list one ending in .Pet.
        List<String> api = (List<String>) result.properties.get("classes.api");
        List<String> model = (List<String>) result.properties.get("classes.model");
        assertTrue(api.stream().anyMatch(c -> c.endsWith("Api")), api::toString);
        assertTrue(model.stream().anyMatch(c -> c.endsWith(".Pet")), model::toString);
        // The classes path reported in the properties has to exist on disk.
        assertTrue(Files.exists(Path.of((String) result.properties.get("classes.path"))));
        assertEquals(GENERATION_STATUS.OK, result.phases.get(GENERATION_PHASE.GENERATE_CLASSES).status);
    }
}
