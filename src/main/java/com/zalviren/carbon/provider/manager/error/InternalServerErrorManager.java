package com.zalviren.carbon.provider.manager.error;

import retrofit2.HttpException;

/**
 * Tells a failure of the backend itself (HTTP 5xx) from other errors.
 */
public final class InternalServerErrorManager {

    private InternalServerErrorManager() {
    }

    public static boolean checkIfServerError(Throwable throwable) {
        return throwable instanceof HttpException && ((HttpException) throwable).code() >= 500;
    }
}
