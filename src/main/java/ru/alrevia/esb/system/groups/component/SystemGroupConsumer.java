/*
 * Polls on a schedule and builds one exchange per poll, with a text body naming the endpoint's
 * system. The exchange is processed by the route's processor, and any exception left on it
 * afterwards goes to the consumer's exception handler.
 */
package ru.alrevia.esb.system.groups.component;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.camel.support.ScheduledPollConsumer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemGroupConsumer extends ScheduledPollConsumer {
    private static final Logger LOG = LoggerFactory.getLogger(SystemGroupConsumer.class);
    private final SystemGroupEndpoint endpoint;


    public SystemGroupConsumer(SystemGroupEndpoint endpoint, Processor processor) {
        super(endpoint, processor);
        this.endpoint = endpoint;
    }

    @Override
    protected int poll() throws Exception {
        Exchange exchange = endpoint.createExchange();
        exchange.getIn().setBody(readOptions());
        LOG.info("In SystemGroupConsumer  ++++ " + exchange.getIn().getBody());
        try {
            getProcessor().process(exchange);
            // Returning 1 tells the polling loop that exactly one message was handled this time.
            return 1;
        } finally {
            // Placed in finally so that exceptions stored on the exchange are reported even when
            // process throws.
            if (exchange.getException() != null) {
                getExceptionHandler().handleException("Error processing exchange", exchange, exchange.getException());
            }
        }
    }

    private String readOptions(){
        return "Operation name " + endpoint.getSystemName();
    }
}
