/*
 * Request body sending one note string, fixed at construction.
 */
package com.zalviren.carbon.model.request;

public class BaseNoteRequest {
    private String note;

    public BaseNoteRequest(String note) {
        this.note = note;
    }
}
