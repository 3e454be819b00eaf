package ru.alrevia.platform.services.runtime.interceptor;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.cxf.security.SecurityContext;
import org.apache.cxf.transport.http.Headers;

import ru.alrevia.platform.core.support.runtime.cxf.security.AnonymousSecurityContext;

/**
 * Проверяет запрос на sequrity и проставляет заголовок
 * NTX_IsDisplayServiceSchema = "true"|"false", позволяющий однозначно определить,
 * что текущий запрос является "запросом на схему"
 *
 * <ul>
 * <li>REQUEST_URL содержит: .*\/openapi\.json</li>
 * <li>REQUEST_URL содержит: .*\/openapi\.yaml</li>
 * <li>REQUEST_URL содержит: .*\/favicon.*\.png</li>
 * <li>REQUEST_URL содержит: .*api-docs</li>
 * <li>REQUEST_URL содержит: .*\/swagger-ui[^.]*\.\w*</li>
 * <li>QUERY_STRING содержит: _wadl</li>
 * <li>QUERY_STRING содержит: swagger.json</li>
 * <li>QUERY_STRING содержит: open-api.json</li>
 * <li>QUERY_STRING содержит: open-api.yaml</li>
 *
 * </ul>
 */
public class PublicOpenApiSchemaInterceptor
extends AbstractPhaseInterceptor<Message> {

    private static final Log LOG = LogFactory.getLog(PublicOpenApiSchemaInterceptor.class);

    /**
     * Each entry is a regular expression that must match the whole query string or the whole URL
     * path. An unescaped "." matches any character.
     */
    public static final List<String> SERVICE_SCHEMA_QUERY = new ArrayList<>();
    public static final List<String> SERVICE_SCHEMA_FILE = new ArrayList<>();
    static {
        // wadl
        SERVICE_SCHEMA_QUERY.add("_wadl");
        // вывод swagger
        SERVICE_SCHEMA_QUERY.add("swagger.json");
        SERVICE_SCHEMA_QUERY.add("open-api.json");
        SERVICE_SCHEMA_QUERY.add("open-api.yaml");

        SERVICE_SCHEMA_FILE.add(".*\\/openapi\\.json");
        SERVICE_SCHEMA_FILE.add(".*\\/openapi\\.yaml");
        SERVICE_SCHEMA_FILE.add(".*\\/favicon.*\\.png");
        SERVICE_SCHEMA_FILE.add(".*api-docs");
        SERVICE_SCHEMA_FILE.add(".*\\/swagger-ui[^.]*\\.\\w*");
    }

    /**
     * Constructor
     */
    public PublicOpenApiSchemaInterceptor() {
        // Runs in the "receive" phase, so the anonymous context is set before interceptors of
        // later phases run.
        super("receive");
    }

    @Override
    public void handleMessage(Message message) throws Fault {
        Map<String, List<String>> headers = Headers.getSetProtocolHeaders(message);

        // There is no on/off switch here: any match always grants anonymous access.
        boolean isAllowedSchemaRequest = checkOnSchema(message);
        if (isAllowedSchemaRequest) {
            message.put(SecurityContext.class, new AnonymousSecurityContext());
        }
        // Always written as "true" or "false", replacing any value already under this name.
        headers.put(SystemHeadersConstants.HEADER_IS_DISPLAY_SERVICE_SERVICE, Collections.singletonList(String.valueOf(isAllowedSchemaRequest)));
        // The same mark on the message is what the JWT and OAuth2 filters trust.
        message.put(SystemHeadersConstants.HEADER_IS_DISPLAY_SERVICE_SERVICE, String.valueOf(isAllowedSchemaRequest));
    }

    /**
     * Если именно такой запрос был сделан
     *
     * !wsdl или ?wsdl
     *
     * @param message сообщение
     * @return да/нет
     */
    private boolean checkOnSchema(Message message) {
        // Проверка QUERY_STRING
        Object params = message.get(Message.QUERY_STRING);
        for (String schema : SERVICE_SCHEMA_QUERY) {
            // For example, a query of "_wadl" matches, but "_wadl&x=1" does not.
            if (params != null && Pattern.matches(schema, params.toString())) {
                return true;
            }
        }
        // Проверка по урлу
        params = message.get(Message.REQUEST_URL);
        // A missing REQUEST_URL, or one that URL cannot parse, ends in the catch and returns
        // false.
        try {
            URL requestUrl = new URL(params.toString());
            for (String schema : SERVICE_SCHEMA_FILE) {
                // Only the path is tested, so host and query play no part. For example,
                // "/svc/openapi.json" matches.
                if (Pattern.matches(schema, requestUrl.getPath())) {
                    return true;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }
}
