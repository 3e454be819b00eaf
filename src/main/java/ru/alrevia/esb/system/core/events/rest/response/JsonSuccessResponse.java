/*
 * Adds the topic name to the title inherited from Response, for replies about a topic that
 * succeeded.
 */
package ru.alrevia.esb.system.core.events.rest.response;

/**
 * A successful answer about a topic.
 */
public class JsonSuccessResponse extends Response {

    private String topicName;

    public String getTopicName() {
        return topicName;
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }

}
