/*
 * Response holding a title and the number of topics deleted, filled in one step by the static
 * factory.
 */
package ru.alrevia.esb.system.core.events.rest.response;

public class CleanResponse extends Response {
    private int topicDeleted;

    /**
     * @return the topicDeleted
     */
    public int getTopicDeleted() {
        return topicDeleted;
    }

    /**
     * @param topicDeleted the topicDeleted to set
     */
    public void setTopicDeleted(int topicDeleted) {
        this.topicDeleted = topicDeleted;
    }

    /**
     * The count is stored as given, so zero or negative values pass through unchecked.
     */
    public static CleanResponse getInstance(String title, int topicDeleted) {
        CleanResponse response = new CleanResponse();
        response.setTitle(title);
        response.setTopicDeleted(topicDeleted);
        return response;
    }

}
