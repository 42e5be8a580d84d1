/*
 * Unchecked exception that carries an OkHttp Response and reports that response's HTTP status
 * message as its own message.
 */
package com.drarerex.frame.provider.network.error.exception;

import okhttp3.Response;

public class ResponseException extends RuntimeException {

    private final Response response;

    public ResponseException(Response response) {
        this.response = response;
    }

    @Override
    public String getMessage() {
        return response.message();
    }
}
