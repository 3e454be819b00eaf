/*
 * Declares the storage operations for NSI response records keyed by id: adding a request, later
 * completing it with a response and state, reading single fields or whole rows, and deleting by id
 * or by request age.
 */
package ru.alrevia.esb.extras.xdto.db;

import java.time.LocalDateTime;
import java.util.List;

import ru.alrevia.esb.extras.xdto.db.dto.NSIResponseAndState;
import ru.alrevia.esb.extras.xdto.db.entity.NSIResponse;

public interface NSIResponseService {

    List<NSIResponse> list();
    String getIdByState(String state);
    NSIResponse get(String id);
    NSIResponseAndState getNSIResponseAndStateById(String id);
    String getResponseById(String id);

    String getOriginById(String id);

    List<NSIResponse> getByRequestTime(LocalDateTime requestStat);

    NSIResponse add(NSIResponse nsiResponse);

    NSIResponse add(String id, String state, String request, String response, String origin);

    void add(String id, String state, String request, String origin);

    NSIResponse update(String id, String response, String state);

    void remove(String id);

    void removeLast(long timeout);
}
