/*
 * Request body with one email string, set after construction.
 */
package com.zalviren.carbon.model.request;

public class ContactPlannerRequest {
    private String email;

    public void setEmail(String email) {
        this.email = email;
    }
}
