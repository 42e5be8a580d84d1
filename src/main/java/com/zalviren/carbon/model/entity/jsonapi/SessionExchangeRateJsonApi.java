/*
 * Extends the per-session user data with a to-one session_rate link. Its getter yields the
 * session's rating summary, or null when the link field is null.
 */
package com.zalviren.carbon.model.entity.jsonapi;

import androidx.annotation.Nullable;

import com.squareup.moshi.Json;

import moe.banana.jsonapi2.HasOne;
import moe.banana.jsonapi2.JsonApi;

@JsonApi(type = "session_exchange_rates")
public class SessionExchangeRateJsonApi extends SessionExchangeJsonApi {

    @Json(name = "session_rate")
    private HasOne<SessionRateJsonApi> sessionRate;

    @Nullable
    public SessionRateJsonApi getSessionRateJsonApi() {
        return sessionRate != null ? sessionRate.get() : null;
    }
}
