/*
 * Declares a JAX-RS resource at the root path with three POST operations, subscribe, unsubscribe
 * and publish, each consuming and producing JSON, with Camel's @Body binding the whole request
 * body to the String parameter.
 */
package ru.alrevia.esb.system.core.events.rest;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.camel.Body;

@Path("/")
public class SubscriptionService {

    @POST
    @Path("/subscribe")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String subscribe(@Body String body) {
        // JAX-RS sends a null return value as an empty 204 No Content response, so none of the
        // three operations returns a body.
        return null;
    }

    @POST
    @Path("/unsubscribe")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String unsubscribe(@Body String body) {
        return null;
    }

    @POST
    @Path("/publish")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String publish(@Body String body) {
        return null;
    }

}
