/*
 * Request body sending option_id; under Gson defaults, a boxed null is omitted.
 */
package com.zalviren.carbon.model.request;

import com.google.gson.annotations.SerializedName;

public class VotePollRequest {
    @SerializedName("option_id")
    private Long optionId;

    public VotePollRequest(Long optionId) {
        this.optionId = optionId;
    }
}
