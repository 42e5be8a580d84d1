package com.zalviren.carbon.model.response;

import com.zalviren.carbon.model.entity.User;

/**
 * The user the backend answers a sign-up with.
 */
public class UserResponse {

    private final User user;

    public UserResponse(User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }
}
