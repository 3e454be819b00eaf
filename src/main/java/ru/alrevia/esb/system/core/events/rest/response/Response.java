package ru.alrevia.esb.system.core.events.rest.response;

/**
 * Base of the JSON answers of the events service.
 */
public class Response {

    private String title;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

}
