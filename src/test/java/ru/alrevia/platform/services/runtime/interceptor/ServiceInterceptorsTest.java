/*
 * Exercises CXF interceptors on hand-built messages without a running server. jwtMessage puts a
 * JWT security context on a message, from whose groups claim the role-based interceptors read, and
 * header reads the protocol headers the interceptors set. The tests cover login and profile
 * headers taken from roles, refusal of a login without a profile role, the anonymous context given
 * only to OpenAPI schema requests and how the JWT filter honours it, and SOAP body validation
 * against a schema built in soapCall.
 */
package ru.alrevia.platform.services.runtime.interceptor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;

import java.io.StringReader;
import java.util.List;
import java.util.Map;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPMessage;

import javax.ws.rs.ForbiddenException;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

import org.apache.cxf.binding.soap.SoapMessage;
import org.apache.cxf.bus.extension.ExtensionManagerBus;
import org.apache.cxf.staxutils.StaxUtils;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.jaxrs.utils.JAXRSUtils;
import org.apache.cxf.message.Exchange;
import org.apache.cxf.message.ExchangeImpl;
import org.apache.cxf.message.Message;
import org.apache.cxf.message.MessageImpl;
import org.apache.cxf.rs.security.jose.common.JoseException;
import org.apache.cxf.rs.security.jose.jwt.JwtClaims;
import org.apache.cxf.rs.security.jose.jwt.JwtToken;
import org.apache.cxf.security.SecurityContext;
import org.apache.cxf.service.Service;
import org.apache.cxf.service.ServiceImpl;
import org.apache.cxf.service.model.SchemaInfo;
import org.apache.cxf.service.model.ServiceInfo;
import org.apache.cxf.transport.http.Headers;
import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;

import ru.alrevia.platform.core.support.runtime.cxf.ExtJwtTokenSecurityContext;
import ru.alrevia.platform.core.support.runtime.cxf.jose.ExtJwtAuthenticationFilter;
import ru.alrevia.platform.core.support.runtime.cxf.security.AnonymousSecurityContext;

class ServiceInterceptorsTest {

    /**
     * groups may be a list or a single string; with the pattern CN=([^,]+) an entry such as
     * CN=staff,OU=groups yields the role staff.
     */
    static Message jwtMessage(Object groups) {
        JwtClaims claims = new JwtClaims();
        claims.setSubject("ivan");
        claims.setClaim("groups", groups);
        Message message = new MessageImpl();
        message.put(SecurityContext.class, new ExtJwtTokenSecurityContext(new JwtToken(claims), "groups", "CN=([^,]+)"));
        return message;
    }

    static String header(Message message, String name) {
        List<String> values = Headers.getSetProtocolHeaders(message).get(name);
        // Returns only the first value, or null when no such header was set.
        return values == null ? null : values.get(0);
    }

    @Test
    void loginAndProfileHeadersComeFromTheCallersRoles() {
        // Only the PROFILE_ role names a profile: PROFILE_shop gives the profile shop.
        Message message = jwtMessage(List.of("CN=staff,OU=groups", "CN=PROFILE_shop,OU=groups"));

        new ResolveLoginInterceptor().handleMessage(message);
        // Both interceptors work on one message, so their headers accumulate on it.
        new ResolveProfileNameInterceptor().handleMessage(message);

        assertEquals("ivan", header(message, ResolveLoginInterceptor.HEADER_USER));
        // The profile id and name headers both carry the same profile.
        assertEquals("shop", header(message, ResolveProfileNameInterceptor.HEADER_SYSTEM_ID));
        assertEquals("shop", header(message, ResolveProfileNameInterceptor.HEADER_SYSTEM_NAME));
    }

    @Test
    void aLoginWithoutAProfileRoleIsForbidden() {
        // A single non-profile role makes the profile interceptor throw a Fault whose cause is
        // ForbiddenException.
        Fault fault = assertThrows(Fault.class, () -> new ResolveProfileNameInterceptor().handleMessage(jwtMessage("CN=staff,OU=groups")));
        assertInstanceOf(ForbiddenException.class, fault.getCause());

        Message anonymous = new MessageImpl();
        // With no security context at all the interceptor passes quietly and sets no profile
        // header.
        new ResolveProfileNameInterceptor().handleMessage(anonymous);
        assertNull(header(anonymous, ResolveProfileNameInterceptor.HEADER_SYSTEM_ID));
    }

    @Test
    void onlySchemaRequestsGetTheAnonymousContext() {
        Message schema = new MessageImpl();
        // A request URL ending in openapi.json counts as a schema request.
        schema.put(Message.REQUEST_URL, "http://127.0.0.1:8181/cxf/api/openapi.json");
        new PublicOpenApiSchemaInterceptor().handleMessage(schema);
        assertInstanceOf(AnonymousSecurityContext.class, schema.get(SecurityContext.class));
        assertEquals("true", header(schema, AnonymousSecurityContext.HEADER_IS_DISPLAY_SERVICE_SERVICE));

        Message call = new MessageImpl();
        call.put(Message.REQUEST_URL, "http://127.0.0.1:8181/cxf/api/pets");
        call.put(Message.QUERY_STRING, "id=1");
        // a client's own display-schema header is overwritten
        Headers.getSetProtocolHeaders(call).put(AnonymousSecurityContext.HEADER_IS_DISPLAY_SERVICE_SERVICE, List.of("true"));
        new PublicOpenApiSchemaInterceptor().handleMessage(call);
        // An ordinary API call gets no security context, and the display-schema header is forced
        // to false.
        assertNull(call.get(SecurityContext.class));
        assertEquals("false", header(call, AnonymousSecurityContext.HEADER_IS_DISPLAY_SERVICE_SERVICE));
    }

    @Test
    void onlyTheInterceptorsMarkLetsARequestPastTheJwtFilter() throws Exception {
        Message schema = new MessageImpl();
        // A query string of swagger.json alone also marks a schema request.
        schema.put(Message.QUERY_STRING, "swagger.json");
        new PublicOpenApiSchemaInterceptor().handleMessage(schema);
        Message call = new MessageImpl();
        ContainerRequestContext request = mock(ContainerRequestContext.class);
        MultivaluedMap<String, String> headers = new MultivaluedHashMap<>();
        // Both calls carry the same client header claiming a schema request; only the message the
        // interceptor marked is let through.
        headers.putSingle(AnonymousSecurityContext.HEADER_IS_DISPLAY_SERVICE_SERVICE, "true");
        when(request.getHeaders()).thenReturn(headers);
        try (MockedStatic<JAXRSUtils> jaxrs = mockStatic(JAXRSUtils.class)) {
            // The filter finds the current message through the static
            // JAXRSUtils.getCurrentMessage, so it is mocked for this block and released by
            // try-with-resources.
            jaxrs.when(JAXRSUtils::getCurrentMessage).thenReturn(schema);
            // Passes without any token because the schema message carries the interceptor's
            // anonymous context.
            new ExtJwtAuthenticationFilter().filter(request);
            jaxrs.when(JAXRSUtils::getCurrentMessage).thenReturn(call);
            // Without that context the filter requires a JWT and fails with JoseException.
            assertThrows(JoseException.class, () -> new ExtJwtAuthenticationFilter().filter(request));
        }
    }

    /**
     * Builds a SOAP message whose exchange holds a Bus and a service with an inline schema
     * defining req with one qualified name element, and whose SAAJ body holds the payload parsed
     * as a document.
     */
    static SoapMessage soapCall(String payload) throws Exception {
        ServiceInfo info = new ServiceInfo();
        SchemaInfo schema = new SchemaInfo("urn:t");
        schema.setElement(StaxUtils.read(new StringReader("<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' "
                + "targetNamespace='urn:t' elementFormDefault='qualified'><xs:element name='req'><xs:complexType><xs:sequence>"
                + "<xs:element name='name' type='xs:string'/></xs:sequence></xs:complexType></xs:element></xs:schema>"))
                .getDocumentElement());
        info.addSchema(schema);
        Exchange exchange = new ExchangeImpl();
        exchange.put(Service.class, new ServiceImpl(info));
        exchange.put(org.apache.cxf.Bus.class, new ExtensionManagerBus());
        SoapMessage message = new SoapMessage(new MessageImpl());
        message.setExchange(exchange);
        message.put(Message.HTTP_REQUEST_METHOD, "POST");
        SOAPMessage saaj = MessageFactory.newInstance().createMessage();
        saaj.getSOAPBody().addDocument(StaxUtils.read(new StringReader(payload)));
        message.setContent(SOAPMessage.class, saaj);
        return message;
    }

    @Test
    void soapBodiesOffTheServiceSchemaAreFaults() throws Exception {
        SOAPValidateInterceptor validate = new SOAPValidateInterceptor();
        String fits = "<req xmlns='urn:t'><name>x</name></req>";
        // The extra bogus element is not in the schema's sequence, so this body breaks the schema.
        String off = "<req xmlns='urn:t'><name>x</name><bogus/></req>";
        validate.handleMessage(soapCall(off)); // validation is off unless enabled
        validate.setSchemaValidationEnabled(true);
        // A body matching the schema passes once validation is on, while the off-schema one is
        // then rejected.
        validate.handleMessage(soapCall(fits));
        assertThrows(Fault.class, () -> validate.handleMessage(soapCall(off)));
    }
}
