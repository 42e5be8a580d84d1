/*
 * Request body sending one message string, fixed at construction.
 */
package com.zalviren.carbon.model.request;

public class ContactAttendeeRequest {
    private String message;

    public ContactAttendeeRequest(String message) {
        this.message = message;
    }
}
