/*
 * Success response for topic creation that extends the topic-name response with two error maps,
 * one for subscribers and one for publishers. The static factory fills the title, the topic name
 * and both maps in one call.
 */
package ru.alrevia.esb.system.core.events.rest.response;

import java.util.List;
import java.util.Map;

public class CreateTopicResponse extends JsonSuccessResponse {
       
    /**
     * Each map goes from a string key to a list of messages. The setters keep the reference they
     * are given, without copying it, so later changes by the caller show up in this response.
     */
    private Map<String, List<String>> subscriberErrors;
    private Map<String, List<String>> publisherErrors;
    
    /**
     * @return the subscriberErrors
     */
    public Map<String, List<String>> getSubscriberErrors() {
        return subscriberErrors;
    }

    /**
     * @param subscriberErrors the subscriberErrors to set
     */
    public void setSubscriberErrors(Map<String, List<String>> subscriberErrors) {
        this.subscriberErrors = subscriberErrors;
    }

    /**
     * @return the publisherErrors
     */
    public Map<String, List<String>> getPublisherErrors() {
        return publisherErrors;
    }

    /**
     * @param publisherErrors the publisherErrors to set
     */
    public void setPublisherErrors(Map<String, List<String>> publisherErrors) {
        this.publisherErrors = publisherErrors;
    }
    
    /**
     * Both maps are stored exactly as passed, and null is accepted. A caller with no errors can
     * pass null or an empty map, and the response carries whichever it receives.
     */
    public static CreateTopicResponse getInstance(String title, String topicName, Map<String, List<String>> subscriberErrors, Map<String, List<String>> publisherErrors ) {
        CreateTopicResponse response = new CreateTopicResponse();
        response.setTitle(title);
        response.setTopicName(topicName);
        response.setSubscriberErrors(subscriberErrors);
        response.setPublisherErrors(publisherErrors);
        return response;
    }

}
