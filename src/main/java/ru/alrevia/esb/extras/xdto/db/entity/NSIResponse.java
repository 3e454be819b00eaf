/*
 * An NSI exchange record: the request id (the identifier), its state, the request and response
 * texts with their times, and the origin of the request.
 * Loaded eagerly: no proxy class is generated for it.
 */
package ru.alrevia.esb.extras.xdto.db.entity;

import java.time.LocalDateTime;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

import org.hibernate.annotations.Proxy;

@Entity
@Proxy(lazy = false)
@Table(name = "NSI_RESPONSE")
public class NSIResponse {

    /**
     * The id has no generated value, so it must be set before the record is saved; saving again
     * with the same id refers to the same row.
     */
    @Id
    @Column(name = "ID")
    private String id;

    /**
     * The state is free text; no set of values is enforced here.
     */
    @Column(name = "STATE")
    private String state;

    /**
     * Request and response are large-object columns, so texts longer than an ordinary string
     * column can be stored.
     */
    @Lob
    @Column(name = "REQUEST")
    private String request;

    @Lob
    @Column(name = "RESPONSE")
    private String response;

    @Column(name = "ORIGIN")
    private String origin;

    /**
     * LocalDateTime holds no zone or offset, so these times are stored and read back exactly as
     * the writer set them, in whatever local time that was.
     */
    @Column(name = "REQUEST_TIME")
    private LocalDateTime requestTime;

    @Column(name = "RESPONSE_TIME")
    private LocalDateTime responseTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getRequest() {
        return request;
    }

    public void setRequest(String request) {
        this.request = request;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public LocalDateTime getRequestTime() {
        return requestTime;
    }

    public void setRequestTime(LocalDateTime requestTime) {
        this.requestTime = requestTime;
    }

    public LocalDateTime getResponseTime() {
        return responseTime;
    }

    public void setResponseTime(LocalDateTime responseTime) {
        this.responseTime = responseTime;
    }
}
