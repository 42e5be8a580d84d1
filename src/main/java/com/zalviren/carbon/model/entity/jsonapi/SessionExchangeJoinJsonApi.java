/*
 * Extends the per-session user data with a to-one session_join link. Its getter yields the
 * attendee-count holder, or null when the link field is null.
 */
package com.zalviren.carbon.model.entity.jsonapi;

import androidx.annotation.Nullable;

import com.squareup.moshi.Json;

import moe.banana.jsonapi2.HasOne;
import moe.banana.jsonapi2.JsonApi;

@JsonApi(type = "session_exchange_joins")
public class SessionExchangeJoinJsonApi extends SessionExchangeJsonApi {

    @Json(name = "session_join")
    private HasOne<SessionJoinJsonApi> sessionJoin;

    @Nullable
    public SessionJoinJsonApi getSessionJoinJsonApi() {
        return sessionJoin != null ? sessionJoin.get() : null;
    }
}
