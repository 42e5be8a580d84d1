/*
 * Request body carrying a passphrase string, set through its setter.
 */
package com.zalviren.carbon.model.request;

public class JoinEventRequest {
    private String passphrase;

    public void setPassphrase(String passphrase) {
        this.passphrase = passphrase;
    }
}
