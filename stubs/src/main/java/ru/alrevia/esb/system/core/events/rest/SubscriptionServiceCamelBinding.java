/*
 * Stand-in for Camel's cxfrs consumer with bindingStyle=SimpleConsumer, which 020's SubscriptionService
 * (a JAX-RS model whose parameters carry @Body) implies: camel-cxf 3.20.0 runs only on CXF 3.5, and the
 * platform runs CXF 3.6.10. This class is the JAX-RS resource of SubscriptionService and hands each call
 * to a Camel endpoint the way that binding does: the request text as the body, the operation name in
 * the header "operationName" and the request's protocol headers as message headers; the answer is the exchange's resulting body, with the status of the header
 * CamelHttpResponseCode when the route sets one.
 */
package ru.alrevia.esb.system.core.events.rest;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;

import org.apache.camel.Exchange;
import org.apache.camel.ProducerTemplate;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.PhaseInterceptorChain;
import org.apache.cxf.transport.http.Headers;

public class SubscriptionServiceCamelBinding extends SubscriptionService {

    private ProducerTemplate producerTemplate;

    private String endpointUri;

    public void setProducerTemplate(ProducerTemplate producerTemplate) {
        this.producerTemplate = producerTemplate;
    }

    public void setEndpointUri(String endpointUri) {
        this.endpointUri = endpointUri;
    }

    @Override
    public String subscribe(String body) {
        return call("subscribe", body);
    }

    @Override
    public String unsubscribe(String body) {
        return call("unsubscribe", body);
    }

    @Override
    public String publish(String body) {
        return call("publish", body);
    }

    private String call(String operationName, String body) {
        Message message = PhaseInterceptorChain.getCurrentMessage();
        Exchange exchange = producerTemplate.request(endpointUri, e -> {
            if (message != null) {
                Headers.getSetProtocolHeaders(message).forEach((name, values) ->
                        e.getIn().setHeader(name, values.size() == 1 ? values.get(0) : values));
            }
            e.getIn().setHeader("operationName", operationName);
            e.getIn().setBody(body);
        });
        if (exchange.getException() != null) {
            throw new WebApplicationException(exchange.getException());
        }
        String answer = exchange.getMessage().getBody(String.class);
        Integer code = exchange.getMessage().getHeader(Exchange.HTTP_RESPONSE_CODE, Integer.class);
        if (code != null && code >= 300) {
            throw new WebApplicationException(javax.ws.rs.core.Response.status(code)
                    .type(MediaType.APPLICATION_JSON).entity(answer).build());
        }
        return answer;
    }
}
