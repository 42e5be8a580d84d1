/*
 * Wraps a 204 No Content okhttp Response by passing it to ResponseException.
 */
package com.drarerex.frame.provider.network.error.exception;

import okhttp3.Response;

/**
 * The server answered 204 No Content.
 */
public class NoContentException extends ResponseException {

    public NoContentException(Response response) {
        super(response);
    }
}
