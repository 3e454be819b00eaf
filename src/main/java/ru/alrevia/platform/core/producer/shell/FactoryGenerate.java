/*
 * Shell command factory-generate: parses the optional second argument as JSON, converts it to a
 * map and asks the resolved factory to generate from it. It then prints the result's type and
 * object between separator lines. The -ot and -s options decide which generate overload is called.
 */
package ru.alrevia.platform.core.producer.shell;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.Map;

import org.apache.karaf.shell.api.action.Action;
import org.apache.karaf.shell.api.action.Argument;
import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.Option;
import org.apache.karaf.shell.api.action.lifecycle.Service;

import ru.alrevia.esb.platform.runtime.base.connecting.generator.Generated;
import ru.alrevia.platform.base.support.CommonUtils;
import ru.alrevia.platform.base.support.JSONUtils;

@Service
@Command(scope = AlreviaProducerServiceSupport.SCOPE, name = "factory-generate" )
public class FactoryGenerate extends FactoryAwareCommand implements Action {

    /**
     * Option for outputType
     */
    @Option(name = "-ot", aliases = "--outputType", multiValued = false, required = false)
    String outputType;

    /**
     * Option for scope
     */
    @Option(name = "-s", aliases = "--scope", multiValued = false, required = false)
    String scope;

    /**
     * Argument with the generation properties as JSON
     */
    @Argument(index = 1, name = "properties", required = false)
    String properties;

    @Override
    protected Object doExecute() throws Exception {
        // When isValid rejects the argument, it is replaced by an empty JSON object. The parser
        // and element2map then still get input, and generation runs with an empty map.
        if (!CommonUtils.isValid(properties)) {
            properties = "{}";
        }
        JsonElement je = new JsonParser().parse(properties);
        Map<String, Object> propertiesMap = JSONUtils.element2map(je);
        Generated result = null;
        // Overload choice: with no output type, generate(map) is called; with an output type
        // alone, generate(type, map); with both, generate(type, scope, map). A scope given without
        // an output type is ignored.
        if (!CommonUtils.isValid(outputType)) {
            result = alreviaFactory.generate(propertiesMap);
        } else {
            if (!CommonUtils.isValid(scope)) {
                result = alreviaFactory.generate(outputType, propertiesMap);
            } else {
                result = alreviaFactory.generate(outputType, scope, propertiesMap);
            }
        }
        // A null result prints NOTHING GENERATED. A result whose object is null prints ->nothing
        // between the separators instead.
        if (result == null) {
            System.out.println("NOTHING GENERATED");
        } else {
            System.out.println("GENERATED :: ["+result.getType()+"]");
            System.out.println("===");
            System.out.println(result.getObject() == null ? "->nothing" : result.getObject().toString());
            System.out.println("===");
        }
        return null;
    }

}
