/*
 * Polls on a schedule and builds one exchange per poll, whose body is a text naming the endpoint's
 * system. The exchange goes to the route's processor, and any exception left on it afterwards is
 * passed to the consumer's exception handler.
 */
package ru.alrevia.esb.system.component;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.camel.support.ScheduledPollConsumer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemConsumer extends ScheduledPollConsumer {

    private static final Logger LOG = LoggerFactory.getLogger(SystemConsumer.class);
    private final SystemEndpoint endpoint;

    public SystemConsumer(SystemEndpoint endpoint, Processor processor) {
        super(endpoint, processor);
        this.endpoint = endpoint;
    }

    @Override
    protected int poll() throws Exception {
        Exchange exchange = endpoint.createExchange();
        exchange.getIn().setBody(readOptions());
        LOG.info("In SystemConsumer " + exchange.getIn().getBody());
        try {
            getProcessor().process(exchange);
            // The returned 1 tells the poll loop that one message was handled in this poll.
            return 1;
        } finally {
            // This runs in finally, so it runs even when process throws.
            if (exchange.getException() != null) {
                getExceptionHandler().handleException("Error processing exchange", exchange, exchange.getException());
            }
        }
    }

    private String readOptions() {
        return "Operation name " + endpoint.getSystemName();
    }
}
