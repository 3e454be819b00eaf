/*
 * Decides in the receive phase whether a request asks for a service schema. It checks the query
 * string against fixed names, then the URL path against regexes. It records the answer as "true"
 * or "false" in a protocol header and a message property of the same name. A matching request also
 * gets a security context with a fixed anonymous principal. Nothing matches until the display flag
 * is turned on.
 */
package ru.alrevia.platform.services.runtime.interceptor;

import java.net.URL;
import java.security.Principal;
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
import org.apache.karaf.jaas.boot.principal.UserPrincipal;

@Deprecated(since = "1.10", forRemoval = true)
public class IsSchemaDisplayInterceptor
extends AbstractPhaseInterceptor<Message> {

    private static final Log LOG = LogFactory.getLog(IsSchemaDisplayInterceptor.class);

    /**
     * Entries are regexes matched against the whole query string, so "wsdl" matches "wsdl" but not
     * "a=1&wsdl", and the dot in "swagger.json" matches any character.
     */
    public static final List<String> SERVICE_SCHEMA_QUERY = new ArrayList<>();
    public static final List<String> SERVICE_SCHEMA_FILE = new ArrayList<>();
    static {
        // wsdl
        SERVICE_SCHEMA_QUERY.add("wsdl");
        // wadl
        SERVICE_SCHEMA_QUERY.add("wadl");
        // вывод swagger
        SERVICE_SCHEMA_QUERY.add("swagger.json");
        SERVICE_SCHEMA_QUERY.add("open-api.json");
        SERVICE_SCHEMA_QUERY.add("open-api.yaml");

        // Path patterns, e.g. "/svc/swagger-ui/index.html" fits the last one: ".*" takes "/svc",
        // "[^.]*" takes "/index", then ".html".
        SERVICE_SCHEMA_FILE.add(".*\\/openapi\\.json");
        SERVICE_SCHEMA_FILE.add(".*\\/openapi\\.yaml");
        SERVICE_SCHEMA_FILE.add(".*api-docs");
        SERVICE_SCHEMA_FILE.add(".*\\/swagger-ui[^.]*\\.\\w*");
    }

    /**
     * Defaults to false, which makes checkOnSchema return false for every request.
     */
    public boolean isDisplayServiceSchema;

    /**
     * Constructor
     */
    public IsSchemaDisplayInterceptor() {
        super("receive");
    }

    @Override
    public void handleMessage(Message message) throws Fault {
        // Gets the message's protocol header map, creating it if absent, so the put below always
        // has a target.
        Map<String, List<String>> headers = Headers.getSetProtocolHeaders(message);

        boolean isAllowedSchemaRequest = checkOnSchema(message);
        if (isAllowedSchemaRequest) {
            // Only matching requests get this context; others keep whatever context they had.
            message.put(SecurityContext.class, new AnonymousSecurityContext());
        }
        // Writes the header on every request, so a value of that name sent by the client is
        // replaced.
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
        if (!isDisplayServiceSchema) return false;
        // Проверка QUERY_STRING
        Object params = message.get(Message.QUERY_STRING);
        for (String schema : SERVICE_SCHEMA_QUERY) {
            // The null check is inside the loop, so a missing query string skips straight to the
            // URL check.
            if (params != null && Pattern.matches(schema, params.toString())) {
                return true;
            }
        }
        // Проверка по урлу
        params = message.get(Message.REQUEST_URL);
        try {
            // A missing REQUEST_URL makes toString throw, and a malformed URL throws too; both
            // land in the catch and give false.
            URL requestUrl = new URL(params.toString());
            for (String schema : SERVICE_SCHEMA_FILE) {
                if (Pattern.matches(schema, requestUrl.getPath())) {
                    return true;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    public boolean isDisplayServiceSchema() {
        return isDisplayServiceSchema;
    }

    public void setIsDisplayServiceSchema(boolean isDisplayServiceSchema) {
        this.isDisplayServiceSchema = isDisplayServiceSchema;
    }

    /**
     * Security context with the principal "anonymous" that belongs to no role at all.
     */
    protected static class AnonymousSecurityContext
    implements SecurityContext {

        public static final String ANONYMOUS_USER_NAME = "anonymous";
        /**
         * One principal instance shared by all contexts.
         */
        protected static Principal ANONYMOUS_USER = new UserPrincipal(ANONYMOUS_USER_NAME);

        @Override
        public Principal getUserPrincipal() {
            return ANONYMOUS_USER;
        }

        @Override
        public boolean isUserInRole(String role) {
            return false;
        }

    }

}
