/*
 * Joins the bodies of split Camel exchanges into one JSON array string, reusing the first exchange
 * as the accumulator that every later call appends to and returns. For parts "a", "b", "c" the
 * body grows "[a", then "[a,b", then "[a,b,c]".
 */
package ru.alrevia.esb.system.core.events.rest.aggregation;

import org.apache.camel.AggregationStrategy;
import org.apache.camel.Exchange;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResponseAggregator implements AggregationStrategy {
    private static final Logger LOG = LoggerFactory.getLogger(ResponseAggregator.class);
    
    @Override
    public Exchange aggregate(Exchange oldExchange, Exchange newExchange) {
        
        LOG.debug("oldExchange " + (oldExchange!=null) );
        LOG.debug("newExchange " + (newExchange!=null) );
        
        // joins the split bodies into one JSON array: "[" before the first, "," between, "]" after the last
        if (oldExchange == null) {
            // On the first call there is no accumulator yet, so the incoming exchange itself
            // becomes it and is returned from here on.
            oldExchange = newExchange;
            oldExchange.getIn().setBody("[" + oldExchange.getIn().getBody(String.class));
        } else 
        if (newExchange != null) {
            String oldBody = oldExchange.getIn().getBody(String.class);
            String newBody = newExchange.getIn().getBody(String.class);
            oldExchange.getIn().setBody(oldBody + "," + newBody);
        }
        
        // The splitter marks only the final part with SPLIT_COMPLETE, so the closing bracket is
        // added once; a single part "a" gives "[a]".
        if (newExchange.getProperty(Exchange.SPLIT_COMPLETE, Boolean.class)) {
            oldExchange.getIn().setBody(oldExchange.getIn().getBody(String.class) + "]");
        }
        return oldExchange;
    }

}
