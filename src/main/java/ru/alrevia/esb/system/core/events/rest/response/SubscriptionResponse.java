/*
 * Success response for a subscription that adds a system identifier and a subscription type to the
 * inherited title and topic name. The static factory fills all four in one call.
 */
package ru.alrevia.esb.system.core.events.rest.response;

public class SubscriptionResponse extends JsonSuccessResponse {
    /**
     * Both added fields are plain strings that are never parsed or validated here. A malformed
     * identifier or type goes out in the response exactly as given.
     */
    private String systemUUID;
    private String subscriptionType;

    /**
     * @return the systemUUID
     */
    public String getSystemUUID() {
        return systemUUID;
    }

    /**
     * @param systemUUID the systemUUID to set
     */
    public void setSystemUUID(String systemUUID) {
        this.systemUUID = systemUUID;
    }

    /**
     * @return the subscriptionType
     */
    public String getSubscriptionType() {
        return subscriptionType;
    }

    /**
     * @param subscriptionType the subscriptionType to set
     */
    public void setSubscriptionType(String subscriptionType) {
        this.subscriptionType = subscriptionType;
    }

    /**
     * The arguments are taken in the order title, topic, system, type, and each is passed straight
     * to its own setter.
     */
    public static SubscriptionResponse getInstance(String title, String topicName, String systemUUID, String subscriptionType) {
        SubscriptionResponse response = new SubscriptionResponse();
        response.setTitle(title);
        response.setTopicName(topicName);
        response.setSystemUUID(systemUUID);
        response.setSubscriptionType(subscriptionType);
        return response;
    }

}
