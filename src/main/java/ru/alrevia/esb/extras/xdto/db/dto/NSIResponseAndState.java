/*
 * The state and the response of one NSI record, as selected by getNSIResponseAndStateById.
 */
package ru.alrevia.esb.extras.xdto.db.dto;

public class NSIResponseAndState {

    private String state;
    private String response;

    public NSIResponseAndState() {
    }

    public NSIResponseAndState(String state, String response) {
        this.state = state;
        this.response = response;
    }

    public String getState() {
        return state;
    }

    public String getResponse() {
        return response;
    }

}
