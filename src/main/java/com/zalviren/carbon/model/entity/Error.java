/*
 * Gson reads these error fields of a backend response from error_message and error_type; there are
 * no setters, so the values come only from parsing.
 */
package com.zalviren.carbon.model.entity;

import com.google.gson.annotations.SerializedName;

/**
 * The error block of a backend response.
 */
public class Error {

    @SerializedName("error_message")
    private String errorMessage;
    @SerializedName("error_type")
    private String errorType;

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getErrorType() {
        return errorType;
    }
}
